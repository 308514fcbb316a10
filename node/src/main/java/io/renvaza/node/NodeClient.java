/*
 * Wraps one JSONRPCClient to a node server and exposes each server method as a blocking call. Each
 * call builds the matching request object, fills it from its arguments or a LocalNode, and sends
 * it with the access timeout. connect uses the connect timeout and returns this, so tasks can
 * chain client.connect().getNodes(...). Failures surface as the Throwable thrown by the request's
 * send.
 */
package io.renvaza.node;

import io.renvaza.jsonrpc.JSONRPCClient;

import java.util.List;
import java.util.Set;

public class NodeClient {
	protected final JSONRPCClient mClient;
	protected final int mConnectTimeout;
	protected final int mAccessTimeout;

	public NodeClient(String serverHost, int serverPort) {
		// Defaults are 2000 for connecting and 20000 for each request, passed through unchanged.
		this(serverHost, serverPort, 2000, 20000);
	}

	public NodeClient(String serverHost, int serverPort, int connectTimeout, int accessTimeout) {
		mClient = new JSONRPCClient(serverHost, serverPort);
		mConnectTimeout = connectTimeout;
		mAccessTimeout = accessTimeout;
	}

	/**
	 * Not final, so subclasses may override it; the tasks call it before every request.
	 */
	public NodeClient connect() throws Throwable {
		mClient.connect(mConnectTimeout);
		return this;
	}

	public final void close() {
		mClient.close();
	}

	public final PingRequest.Result ping(LocalNode node) throws Throwable {
		// Reads the name, index and ping id from the node at call time, so an unset index goes out
		// as -1.
		return new PingRequest().setNodeName(node.getName()).setNodeIndex(node.getIndex()).setPingId(node.getPingId())
				.send(mClient, mAccessTimeout);
	}

	public final void publishEntry(String name, String value) throws Throwable {
		new PublishConfigEntryRequest().setName(name).setValue(value).send(mClient, mAccessTimeout);
	}

	public final List<ConfigEntry> requireConfigEntries(Set<String> names) throws Throwable {
		return new RequireConfigEntriesRequest().addNames(names).send(mClient, mAccessTimeout);
	}

	public final List<ConfigEntry> getConfigEntries(List<String> names) throws Throwable {
		return new GetConfigEntriesRequest().addNames(names).send(mClient, mAccessTimeout);
	}

	public final NodeInfo registerNode(LocalNode node) throws Throwable {
		// Sends the node's current UUID, index and port; its address is not sent.
		return new RegisterNodeRequest().setName(node.getName())
				.setUUID(node.getUUID())
				.setIndex(node.getIndex()).setPort(node.getPort()).send(mClient, mAccessTimeout);
	}

	public final void unregisterNode(String nodeName) throws Throwable {
		new UnregisterNodeRequest().setNodeName(nodeName).send(mClient, mAccessTimeout);
	}

	public final List<NodeInfo> requireNodes(String nodeName) throws Throwable {
		// Without indexes, the request carries only the name and an empty index set.
		return new RequireNodesRequest().setNodeName(nodeName).send(mClient, mAccessTimeout);
	}

	public final List<NodeInfo> requireNodes(String nodeName, Set<Integer> nodeIndexes) throws Throwable{
		return new RequireNodesRequest().setNodeName(nodeName).addNodeIndexes(nodeIndexes).send(mClient, mAccessTimeout);
	}
	
	public final List<NodeInfo> getNodes(String nodeName, Set<Integer> nodeIndexes) throws Throwable {
		return new GetNodesRequest().setNodeName(nodeName).addNodeIndexes(nodeIndexes).send(mClient, mAccessTimeout);
	}
	
	public final long generateNodeId() throws Throwable {
		return new GenerateNodeIdRequest().send(mClient, mAccessTimeout);
	}
}
