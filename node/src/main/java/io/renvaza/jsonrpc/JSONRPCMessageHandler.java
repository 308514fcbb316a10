package io.renvaza.jsonrpc;

import io.renvaza.rpc.Session;

/** Answers the requests of one method on a {@link JSONRPCServer}. */
public abstract class JSONRPCMessageHandler<R extends JSONRPCRequest> {
	/**
	 * Method name dispatched on; a later handler with the same name replaces the earlier one.
	 */
	public abstract String getMessageType();

	public abstract R createMessage();

	public abstract void handleMessage(Session session, R request);
}
