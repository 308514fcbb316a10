/*
 * JSON-RPC request for "get_config_entries": the requested names are serialized as {"names":[...]}
 * and the result array is parsed into ConfigEntry objects.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

import java.util.ArrayList;
import java.util.List;

class GetConfigEntriesRequest extends JSONRPCRequest<List<ConfigEntry>> {
	static final String METHOD = "get_config_entries";

	static class Parameter {
		public List<String> names = new ArrayList<>();
	}
	private Parameter mParam = new Parameter();
	
	GetConfigEntriesRequest() {
		super(METHOD);
	}
	
	public final List<String> getNames() {
		return mParam.names;
	}
	/**
	 * Appends rather than replaces, so repeated calls accumulate names, duplicates included.
	 */
	public final GetConfigEntriesRequest addNames(List<String> names) {
		mParam.names.addAll(names);
		return this;
	}

	@Override
	protected String encodeParams() {
		return JSON.toJSONString(mParam);
	}

	@Override
	protected void decodeParams(String params) {
		// Replaces the whole parameter object, dropping any names added before.
		mParam = JSON.parseObject(params, Parameter.class);
	}
	
	@Override
	public List<ConfigEntry> decodeResult(JSONRPCResult result) {
		return JSON.parseArray(result.getResultString(), ConfigEntry.class);
	}
}
