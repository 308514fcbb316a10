/*
 * Builds the JSON-RPC "unregister_node" call, which carries only the node name and is serialized
 * with fastjson. The reply text becomes a boolean that is true only for "true" in any case.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

public class UnregisterNodeRequest extends JSONRPCRequest<Boolean> {

    static final String METHOD = "unregister_node";

    static class Parameter {
        public String node_name;
    }

    private Parameter mParam = new Parameter();

    public UnregisterNodeRequest() {
        super(METHOD);
    }

    public final String getNodeName() {
        return mParam.node_name;
    }

    public final UnregisterNodeRequest setNodeName(String nodeName) {
        mParam.node_name = nodeName;
        return this;
    }

    @Override
    protected String encodeParams() {
        return JSON.toJSONString(mParam);
    }

    @Override
    protected void decodeParams(String params) {
        // Replaces the Parameter, discarding any name set earlier.
        mParam = JSON.parseObject(params, Parameter.class);
    }

    @Override
    public Boolean decodeResult(JSONRPCResult result) {
        return Boolean.valueOf(result.getResultString());
    }
}
