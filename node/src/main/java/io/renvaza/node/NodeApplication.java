/*
 * Base application that keeps one NodeClient per region, built in init from the configured node
 * servers, and a registry of local nodes keyed by name. Configuration adds a node_servers list,
 * which validate rejects when it is empty or when any entry lacks a region, a host or a positive
 * port. Subclasses supply the concrete client through createNodeClient. Tasks look up a client by
 * the local node's region with getNodeClient, which returns null for a region that is not
 * configured.
 */
package io.renvaza.node;

import io.renvaza.util.RenvazaApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NodeApplication<Config extends NodeApplication.Configuration, Client extends NodeClient> extends RenvazaApplication<Config> {
	public static class Configuration extends RenvazaApplication.Configuration {
		public static class NodeServer {
			public String region;
			public String host;
			public int port;
		}
		public List<NodeServer> node_servers = new ArrayList<>();
		@Override
		public void validate() {
			if(node_servers.isEmpty()) {
				System.err.println("No `node_servers` specified");
				throw new IllegalStateException();
			}
			for(NodeServer server : node_servers) {
				if(server.region == null || server.region.isEmpty()) {
					System.err.println("No `region` of node server specified");
					throw new IllegalStateException();
				}
				if(server.host == null || server.host.isEmpty()) {
					System.err.println("No `host` of node server specified");
					throw new IllegalStateException();
				}
				// Zero or a negative value counts as unspecified, since an unset int field stays
				// 0.
				if(server.port < 1) {
					System.err.println("No `port` of node server specified");
					throw new IllegalStateException();
				}
			}
		}
	}

	private final Map<String, NodeClient> mNodeClients = new HashMap<>();
	private final Map<String, LocalNode> mLocalNodes = new HashMap<>();

	protected abstract Client createNodeClient(String serverHost, int serverPort);

	protected final NodeClient getNodeClient(String region) {
		return mNodeClients.get(region);
	}

	public final LocalNode getLocalNode(String nodeName) {
		return mLocalNodes.get(nodeName);
	}
	final void addLocalNode(LocalNode node) {
		if(mLocalNodes.containsKey(node.getName())) {
			// Local node names must be unique within the application.
			throw new IllegalStateException();
		}
		mLocalNodes.put(node.getName(), node);
	}

	public NodeApplication(Class<Config> configClass) {
		super(configClass);
	}
	
	@Override
	public void init() {
		super.init();
		
		Configuration config = getConfiguration();
		for(Configuration.NodeServer server : config.node_servers) {
			// If two servers share a region, only the later client stays in the map.
			mNodeClients.put(server.region, createNodeClient(server.host, server.port));
		}
	}
}
