/*
 * JSON-RPC request for "get_nodes": it sends a node name and a set of indexes as
 * {"node_name":...,"node_indexes":[...]} and parses the result array into NodeInfo objects.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GetNodesRequest extends JSONRPCRequest<List<NodeInfo>>{
	static final String METHOD = "get_nodes";
	
	static class Parameter {
		/**
		 * Field names are the JSON keys on the wire, so renaming them changes the request format.
		 */
		public String node_name;
		public Set<Integer> node_indexes = new HashSet<>();
	}
	private Parameter mParam = new Parameter();
	
	GetNodesRequest() {
		super(METHOD);
	}
	
	final String getNodeName() {
		return mParam.node_name;
	}
	final GetNodesRequest setNodeName(String nodeName) {
		mParam.node_name = nodeName;
		return this;
	}
	
	final Set<Integer> getNodeIndexes() {
		return mParam.node_indexes;
	}
	/**
	 * Adds to the existing set; repeated indexes collapse because it is a set.
	 */
	final GetNodesRequest addNodeIndexes(Set<Integer> indexes) {
		mParam.node_indexes.addAll(indexes);
		return this;
	}
	
	@Override
	protected String encodeParams() {
		return JSON.toJSONString(mParam);
	}

	@Override
	protected void decodeParams(String params) {
		// Replaces both name and indexes at once with whatever the text holds.
		mParam = JSON.parseObject(params, Parameter.class);
	}

	@Override
	public List<NodeInfo> decodeResult(JSONRPCResult result) {
		return JSON.parseArray(result.getResultString(), NodeInfo.class);
	}
}
