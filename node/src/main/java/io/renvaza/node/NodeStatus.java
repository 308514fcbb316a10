/*
 * Integer constants for a node's state, starting at 0 for offline.
 */
package io.renvaza.node;

public class NodeStatus {
	public static final int OFFLINE = 0;
	public static final int RUNNING = 1;
	public static final int MAINTENANCE = 2;
}
