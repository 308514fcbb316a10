/*
 * Holds one mutable port number, zero until setPort assigns it.
 */
package io.renvaza.rpc;

public class ServerConfig {
	private int mPort;

	public final int getPort() {
		return mPort;
	}

	public final void setPort(int port) {
		mPort = port;
	}
}
