/*
 * Builds the JSON-RPC "publish_config_entry" call, which sends one name/value config pair to the
 * server. The pair is held in a Parameter, serialized with fastjson, and the reply is read as a
 * boolean.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

class PublishConfigEntryRequest extends JSONRPCRequest<Boolean> {

    static final String METHOD = "publish_config_entry";

    static class Parameter {
        public String name;
        public String value;
    }

    private Parameter mParam = new Parameter();

    public PublishConfigEntryRequest() {
        super(METHOD);
    }

    public final String getName() {
        return mParam.name;
    }

    public final PublishConfigEntryRequest setName(String name) {
        mParam.name = name;
        return this;
    }

    public final String getValue() {
        return mParam.value;
    }

    public final PublishConfigEntryRequest setValue(String value) {
        mParam.value = value;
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
    public Boolean decodeResult(JSONRPCResult result) {
        // Boolean.valueOf gives true only for the text "true", ignoring case; any other reply,
        // including null, reads as false.
        return Boolean.valueOf(result.getResultString());
    }

}
