package io.renvaza.jsonrpc;

/** The error of a JSON-RPC answer; a request's default {@code decodeError} throws it as it is. */
public class JSONRPCError extends Exception {
	private final int mCode;

	/**
	 * code is the JSON-RPC error code; message becomes the exception message.
	 */
	public JSONRPCError(int code, String message) {
		super(message);
		mCode = code;
	}

	public final int getCode() {
		return mCode;
	}
}
