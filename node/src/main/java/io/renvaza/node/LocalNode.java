/*
 * Base class for a node run inside this process: it holds the node's identity (region, name,
 * index, address, port, id, UUID, ping id) and tracks the remote nodes and config entries it
 * depends on. The package-private setters are written by tasks in this package; for example,
 * GenerateNodeIdTask sets the id. Subclasses override the empty hooks to react to registration,
 * found or lost nodes, and loaded config. onRequiredNodesLoaded compares a fresh node list with
 * the stored one to decide which of these hooks to fire.
 */
package io.renvaza.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LocalNode{
	private static final Logger log = LoggerFactory.getLogger(LocalNode.class);

	private final String mRegion;
	public final String getRegion() {
		return mRegion;
	}
	
	private final String mName;
	public final String getName() {
		return mName;
	}
	
	/**
	 * Starts at -1, and NodeClient sends it as is in ping and registerNode until setIndex is
	 * called.
	 */
	private int mIndex = -1;
	public final int getIndex() {
		return mIndex;
	}
	final void setIndex(int index){
		mIndex = index;
	}
	
	private String mAddress;
	public final String getAddress() {
		return mAddress;
	}
	final void setAddress(String address) {
		mAddress = address;
	}
	
	private final int mPort;
	public final int getPort() {
		return mPort;
	}
	
	private long mId;
	public final long getId() {
		return mId;
	}
	final void setId(long id) {
		mId = id;
	}

	private String mUUID;
	final String getUUID() {
		return mUUID;
	}
	final void setUUID(String uuid) {
		mUUID = uuid;
	}
	
	private int mPingId;
	final int getPingId() {
		return mPingId;
	}
	final void setPingId(int pingId) {
		mPingId = pingId;
	}
	
	/**
	 * requireAllNodes leaves an empty inner map for a name; requireNode adds an index with a null
	 * value until onRequiredNodesLoaded fills it.
	 */
	final Map<String, Map<Integer, NodeInfo>> mRequiredNodes = new HashMap<>();
	final Set<String> mRequiredConfigEntries = new HashSet<>();
	
	public LocalNode(String region, String name) {
		// Port defaults to 0.
		this(region, name, 0);
	}
	
	public LocalNode(String region, String name, int port) {
		mRegion = region;
		mName = name;
		mPort = port;
	}
	
	/**
	 * Returns null for an unknown name or index, and also for a required index not yet loaded.
	 */
	public final NodeInfo getNodeInfo(String name, int index) {
		if(!mRequiredNodes.containsKey(name)) {
			return null;
		}
		if(!mRequiredNodes.get(name).containsKey(index)) {
			return null;
		}
		return mRequiredNodes.get(name).get(index);
	}
	
	final void requireAllNodes(String nodeName) {
		// Clearing an existing entry drops any specific indexes and loaded infos, so no lost-node
		// hooks fire for them later.
		mRequiredNodes.computeIfAbsent(nodeName, k -> new HashMap<>()).clear();
	}
	
	final void requireNode(String nodeName, int nodeIndex) {
		// Overwrites an already loaded NodeInfo with null, so the next load reports that index as
		// found again.
		mRequiredNodes.computeIfAbsent(nodeName, k -> new HashMap<>()).put(nodeIndex, null);
	}
	
	final void requireConfigEntries(Set<String> names) {
		mRequiredConfigEntries.addAll(names);
	}
	
	protected void onRegistered() {
		
	}
	
	protected void onRequiredNodeFound(NodeInfo nodeInfo) {
		
	}
	
	protected void onRequiredNodeLost(NodeInfo nodeInfo) {
		
	}
	
	protected void onRequiredNodesLoaded(String requiredNodeName, List<NodeInfo> nodeInfos) {
		log.info("Loaded ({}) nodes named '{}'", nodeInfos.size(),requiredNodeName);
		Map<Integer, NodeInfo> newNodes = new HashMap<>();
		for(NodeInfo n : nodeInfos) {
			newNodes.put(n.getIndex(), n);
		}
		// The name must have been required first; otherwise oldNodes is null and the loop below
		// throws NullPointerException.
		Map<Integer, NodeInfo> oldNodes = mRequiredNodes.get(requiredNodeName);
		List<NodeInfo> lostNodes = new ArrayList<>();
		// Pass one: a stored node whose replacement is missing or differs in name, index, address
		// or port is reported lost. A differing replacement is then reported found and stored in
		// its place.
		for(NodeInfo oldNode: oldNodes.values()) {
			if(oldNode == null) {
				continue;
			}
			NodeInfo newNode = newNodes.get(oldNode.getIndex());
			if(!oldNode.equals(newNode)) {
				log.warn("Lost node '{}'[{}] at {}:{}", oldNode.getName(), oldNode.getIndex(), oldNode.getAddress(), oldNode.getPort());
				onRequiredNodeLost(oldNode);
				if(newNode != null) {
					log.info("Found node '{}'[{}] at {}:{}", newNode.getName(), newNode.getIndex(), newNode.getAddress(), newNode.getPort());
					onRequiredNodeFound(newNode);
					oldNodes.put(newNode.getIndex(), newNode);
				}else {
					lostNodes.add(oldNode);
				}
			}
		}
		// Removals wait until after the loop, because removing while iterating values() would
		// throw ConcurrentModificationException.
		for(NodeInfo n : lostNodes) {
			oldNodes.remove(n.getIndex());
		}
		// Pass two: indexes absent from the store or still null are reported found. Example:
		// stored {0:A, 1:null} and loaded [0:A, 1:B, 2:C] fire found for B and C, while the
		// unchanged A fires nothing.
		for(NodeInfo newNode : newNodes.values()) {
			if(!oldNodes.containsKey(newNode.getIndex()) || oldNodes.get(newNode.getIndex()) == null) {
				log.info("Found node '{}'[{}] at {}:{}", newNode.getName(), newNode.getIndex(), newNode.getAddress(), newNode.getPort());
				onRequiredNodeFound(newNode);
				oldNodes.put(newNode.getIndex(), newNode);
			}
		}
	}
	
	protected void onRequiredNodesChanged(List<String> nodeNames) {
		
	}
	
	protected void onRequiredConfigEntriesLoaded(Map<String,String> configEntries) {
		
	}
	
	protected void onRequiredConfigEntriesChanged(List<String> names) {
		
	}
}
