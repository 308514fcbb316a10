/*
 * Defines the JSON-RPC "ping" call that a node sends to report it is alive. The caller fills a
 * Parameter through chained setters, and encodeParams serializes it with fastjson. The reply is
 * parsed into a Result holding the server's ping id and the names of changed nodes and config
 * entries. decodeError turns the not-registered code into NotRegisteredException so callers can
 * react by type; any other code goes to the base class.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCError;
import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

import java.util.ArrayList;
import java.util.List;

class PingRequest extends JSONRPCRequest<PingRequest.Result> {

    public static final String METHOD = "ping";
    public static final int ERROR_INVALID_PING_ID = -1;
    /**
     * Only this code gets its own exception type in decodeError; every other code falls through to
     * the base decoding.
     */
    public static final int ERROR_NOT_REGISTERED = -2;

    static class Parameter {
        public String node_name;
        public int node_index;
        public int ping_id;
    }

    private Parameter mParam = new Parameter();

    public static class Result {
        public int ping_id;
        /**
         * The lists start empty, so a reply that omits these fields still gives empty lists, which
         * PingTask tests with isEmpty.
         */
        public List<String> changed_nodes = new ArrayList<>();
        public List<String> changed_config_entries = new ArrayList<>();
    }

    public PingRequest() {
        super(METHOD);
    }

    final String getNodeName() {
        return mParam.node_name;
    }

    final PingRequest setNodeName(String nodeName) {
        mParam.node_name = nodeName;
        return this;
    }

    final int getNodeIndex() {
        return mParam.node_index;
    }

    final PingRequest setNodeIndex(int nodeIndex) {
        mParam.node_index = nodeIndex;
        return this;
    }

    final int getPingId() { return mParam.ping_id; }

    final PingRequest setPingId(int pingId) {
        mParam.ping_id = pingId;
        return this;
    }

    @Override
    protected String encodeParams() {
        return JSON.toJSONString(mParam);
    }

    @Override
    protected void decodeParams(String params) {
        // Replaces the whole Parameter, so values set earlier through the setters are discarded.
        mParam = JSON.parseObject(params, Parameter.class);
    }

    @Override
    public Result decodeResult(JSONRPCResult result) {
        return JSON.parseObject(result.getResultString(), Result.class);
    }

    @Override
    public Throwable decodeError(JSONRPCError error) {
        switch (error.getCode()) {
            case ERROR_NOT_REGISTERED: return new NotRegisteredException();
            default: return super.decodeError(error);
        }
    }

}
