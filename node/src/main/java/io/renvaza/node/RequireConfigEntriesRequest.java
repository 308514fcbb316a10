/*
 * Builds the JSON-RPC "require_config_entries" call. A list of entry names is serialized with
 * fastjson, and the reply, a JSON array, is parsed into ConfigEntry objects.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;

import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class RequireConfigEntriesRequest extends JSONRPCRequest<List<ConfigEntry>> {

    static final String METHOD = "require_config_entries";

    static class Parameter {
        public List<String> names = new ArrayList<>();
    }
    private Parameter mParam = new Parameter();

    public RequireConfigEntriesRequest() {
        super(METHOD);
    }

    public final List<String> getNames() {
        return mParam.names;
    }

    /**
     * Appends instead of replacing, so repeated calls build up names, and a name added in two
     * calls appears twice in the list.
     */
    public final RequireConfigEntriesRequest addNames(Set<String> names) {
        mParam.names.addAll(names);
        return this;
    }

    @Override
    protected String encodeParams() {
        return JSON.toJSONString(mParam);
    }

    @Override
    protected void decodeParams(String params) throws Throwable {
        mParam = JSON.parseObject(params, Parameter.class);
    }

    @Override
    public List<ConfigEntry> decodeResult(JSONRPCResult result) {
        // parseArray yields one ConfigEntry for each array element, in the order of the reply.
        return JSON.parseArray(result.getResultString(), ConfigEntry.class);
    }

}
