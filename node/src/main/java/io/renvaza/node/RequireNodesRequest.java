/*
 * Builds the JSON-RPC "require_nodes" call for one node name and a set of indexes. The parameters
 * are serialized with fastjson, and the reply array is parsed into NodeInfo objects. The
 * invalid-name error code is mapped to InvalidNodeNameException.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCError;
import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class RequireNodesRequest extends JSONRPCRequest<List<NodeInfo>> {

    static final String METHOD = "require_nodes";
    /**
     * This is the same numeric value as RegisterNodeRequest's name error, and it maps to the same
     * exception type.
     */
    static final int ERROR_INVALID_NODE_NAME = -1;

    static class Parameter {
        public String node_name;
        /**
         * Being a set, an index added twice is sent once. RequireNodesTask sends it empty when it
         * wants every node of the name.
         */
        public Set<Integer> node_indexes = new HashSet<>();
    }

    private Parameter mParam = new Parameter();
    public RequireNodesRequest() {
        super(METHOD);
    }

    public final String getNodeName() {
        return mParam.node_name;
    }

    public final RequireNodesRequest setNodeName(String nodeName) {
        mParam.node_name = nodeName;
        return this;
    }

    public final Set<Integer> getNodeIndexes() {
        return mParam.node_indexes;
    }

    /**
     * Adds to the indexes already present instead of replacing them.
     */
    public final RequireNodesRequest addNodeIndexes(Set<Integer> indexes) {
        mParam.node_indexes.addAll(indexes);
        return this;
    }

    @Override
    protected String encodeParams() {
        return JSON.toJSONString(mParam);
    }

    @Override
    protected void decodeParams(String params) {
        mParam = JSON.parseObject(params, Parameter.class);
    }

    @Override
    public List<NodeInfo> decodeResult(JSONRPCResult result) {
        return JSON.parseArray(result.getResultString(), NodeInfo.class);
    }

    @Override
    public Throwable decodeError(JSONRPCError error) {
        switch (error.getCode()) {
            case ERROR_INVALID_NODE_NAME: return new InvalidNodeNameException();
            default: return super.decodeError(error);
        }
    }

}
