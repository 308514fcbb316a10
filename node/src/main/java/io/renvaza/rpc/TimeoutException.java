package io.renvaza.rpc;

/** No answer came within the time allowed. */
public class TimeoutException extends Exception {
	/**
	 * Checked, so callers waiting for an answer must handle it.
	 */
	public TimeoutException(String message) {
		super(message);
	}
}
