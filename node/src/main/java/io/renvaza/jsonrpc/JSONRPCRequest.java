package io.renvaza.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A JSON-RPC 2.0 call: the client encodes its parameters and decodes the answer,
 * the server decodes the parameters and answers through its session.
 */
public abstract class JSONRPCRequest<R> {
	private final String mMethod;
	/**
	 * Null until the client's call or the server's dispatch sets it; on the server it is whatever
	 * JSON value the request carried.
	 */
	private Object mId;

	public JSONRPCRequest(String method) {
		mMethod = method;
	}

	public final String getMethod() {
		return mMethod;
	}

	public final Object getId() {
		return mId;
	}

	final void setId(Object id) {
		mId = id;
	}

	protected abstract String encodeParams();

	protected abstract void decodeParams(String params) throws Throwable;

	public abstract R decodeResult(JSONRPCResult result);

	public Throwable decodeError(JSONRPCError error) {
		return error;
	}

	final String encode() {
		// Ordered object, so the fields go out as jsonrpc, method, params, id.
		JSONObject message = new JSONObject(true);
		message.put("jsonrpc", "2.0");
		message.put("method", mMethod);
		// Parsed back so params are embedded as JSON rather than as a quoted string.
		message.put("params", JSON.parse(encodeParams()));
		message.put("id", mId);
		return message.toJSONString();
	}

	/** Sends the request and waits for its answer at most {@code timeout} ms. */
	public final R send(JSONRPCClient client, int timeout) throws Throwable {
		JSONObject answer = client.call(this, timeout);
		// An error wins over a result; a missing result reaches decodeResult as null text.
		JSONObject error = answer.getJSONObject("error");
		if (error != null) {
			// The returned exception is thrown; subclasses map their codes to their own
			// exceptions.
			throw decodeError(new JSONRPCError(error.getIntValue("code"), error.getString("message")));
		}
		return decodeResult(new JSONRPCResult(answer.getString("result")));
	}
}
