package io.renvaza.rpc;

/** One connection of a client to a server. */
public interface Session {
	/**
	 * Both values describe this one connection only.
	 */
	String getSessionId();

	String getRemoteHost();
}
