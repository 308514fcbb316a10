/*
 * Describes the JSON-RPC "register_node" call. Name, UUID, index and port are set through chained
 * setters on a Parameter and serialized with fastjson. The server's reply is parsed into a
 * NodeInfo, whose index and address RegisterNodeTask adopts on first registration. decodeError
 * turns four of the server's error codes into typed exceptions, which RegisterNodeTask checks by
 * type to decide between exiting and retrying.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCError;
import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

class RegisterNodeRequest extends JSONRPCRequest<NodeInfo> {

    static final String METHOD = "register_node";
    /**
     * These negative codes come in the JSON-RPC error object. The same values are reused by other
     * methods (ping and require_nodes also use -1), so a code only has meaning for its own method.
     */
    static final int ERROR_INVALID_NODE_NAME = -1;
    static final int ERROR_INVALID_NODE_UUID = -2;
    static final int ERROR_INVALID_NODE_INDEX = -3;
    static final int ERROR_TOO_MANY_NODES = -4;
    static final int ERROR_DUPLICATE_NODE = -5;

    static class Parameter {
        public String name;
        public String uuid;
        /**
         * RegisterNodeTask treats a negative LocalNode index as not yet registered and then takes
         * the index from the reply.
         */
        public int index;
        public int port;
    }

    private Parameter mParam = new Parameter();

    RegisterNodeRequest() {
        super(METHOD);
    }

    public final String getName() {
        return mParam.name;
    }

    public final RegisterNodeRequest setName(String name) {
        mParam.name = name;
        return this;
    }

    public final String getUUID() {
        return mParam.uuid;
    }

    public final RegisterNodeRequest setUUID(String uuid) {
        mParam.uuid = uuid;
        return this;
    }

    public final int getIndex() {
        return mParam.index;
    }

    public final RegisterNodeRequest setIndex(int index) {
        mParam.index = index;
        return this;
    }

    public final int getPort() {
        return mParam.port;
    }

    public final RegisterNodeRequest setPort(int port) {
        mParam.port = port;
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
    public NodeInfo decodeResult(JSONRPCResult result) {
        return JSON.parseObject(result.getResultString(), NodeInfo.class);
    }

    @Override
    public Throwable decodeError(JSONRPCError error) {
        switch (error.getCode()) {
            case ERROR_INVALID_NODE_NAME: return new InvalidNodeNameException();
            case ERROR_INVALID_NODE_INDEX: return new InvalidNodeIndexException();
            case ERROR_TOO_MANY_NODES: return new TooManyNodesException();
            case ERROR_DUPLICATE_NODE: return new DuplicateNodeException();
            default: return super.decodeError(error);
        }
    }

}
