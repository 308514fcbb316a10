package io.renvaza.jsonrpc;

/** The result of a JSON-RPC answer, as JSON text. */
public class JSONRPCResult {
	/**
	 * JSON text of the result, null when the answer had none.
	 */
	private final String mResultString;

	public JSONRPCResult(String resultString) {
		mResultString = resultString;
	}

	public final String getResultString() {
		return mResultString;
	}
}
