/*
 * JSON-RPC request for the "generate_node_id" method: it sends an empty JSON object as parameters,
 * parses the result text as a long, and turns any server error into a RuntimeException carrying
 * the server's message.
 */
package io.renvaza.node;

import io.renvaza.jsonrpc.JSONRPCError;
import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCResult;

public class GenerateNodeIdRequest extends JSONRPCRequest<Long>{
	static final String METHOD = "generate_node_id";
	static final int ERROR_INTERNAL = -1;
	
	public GenerateNodeIdRequest() {
		super(METHOD);
	}

	@Override
	protected String encodeParams() {
		return "{}";
	}

	@Override
	protected void decodeParams(String params) throws Throwable {
	}

	@Override
	public Long decodeResult(JSONRPCResult result) {
		// Throws NumberFormatException if the result text is not a plain decimal long.
		return Long.parseLong(result.getResultString());
	}

	@Override
	public Throwable decodeError(JSONRPCError error) {
		return new RuntimeException(error.getMessage());
	}

}
