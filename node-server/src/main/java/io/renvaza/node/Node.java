/*
 * Holds one registered node: its fixed group name, uuid and slot index, plus a mutable address,
 * port and attached session. Liveness is not stored but read from the session's keep-alive window,
 * so getStatus reports OFFLINE whenever the session is missing or expired.
 */
package io.renvaza.node;

public class Node {
    private final String mName;
    private final String mUUID;
    private final int mIndex;
    private String mAddress;

    public final String getName() {
        return mName;
    }

    public final String getUUID() {
        return mUUID;
    }

    public final int getIndex() {
        return mIndex;
    }

    public final String getAddress() {
        return mAddress;
    }

    final void setAddress(String address) {
        mAddress = address;
    }

    /**
     * Stays -1 until setPort is called.
     */
    private int mPort = -1;
    /**
     * Fixed at construction; equals is not overridden, so two Node objects with the same name and
     * index still compare as different objects.
     */
    private final int mHashCode;
    private NodeSession mSession;

    public final int getPort() {
        return mPort;
    }

    final void setPort(int port) {
        mPort = port;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    final NodeSession getSession() {
        return mSession;
    }

    final void setSession(NodeSession session) {
        mSession = session;
    }

    private int mStatus = NodeStatus.RUNNING;

    /**
     * A node with no live session reads as OFFLINE whatever mStatus holds.
     */
    public final int getStatus() {
        return isAlive() ? mStatus : NodeStatus.OFFLINE;
    }

    Node(String name, String uuid, int index) {
        mName = name;
        mUUID = uuid;
        mIndex = index;
        // For example name "game" and index 3 hash the string "game:3"; the uuid takes no part.
        mHashCode = (name + ":" + index).hashCode();
    }

    public boolean isAlive() {
        if (mSession != null && mSession.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    final NodeInfo toNodeInfo() {
        NodeInfo info = new NodeInfo();
        info.setName(mName);
        info.setIndex(mIndex);
        info.setAddress(mAddress);
        info.setPort(mPort);
        return info;
    }

    /**
     * Only name, uuid and index are persisted; address, port and session are rebuilt after a
     * restart.
     */
    final RegisteredNode toRegisteredNode(){
        RegisteredNode n = new RegisteredNode();
        n.name = mName;
        n.uuid = mUUID;
        n.index = mIndex;
        return n;
    }
}
