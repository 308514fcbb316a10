/*
 * Per-connection state of a node client: the RPC session it replies on, the node it registered as,
 * its ping id, and name sets recording which node groups and config entries it follows and which
 * of them changed since it last fetched them. It counts as alive for 15 seconds after its last
 * request.
 */
package io.renvaza.node;

import io.renvaza.jsonrpc.JSONRPCServerSession;

import java.util.HashSet;
import java.util.Set;

class NodeSession {
    static final long KEEP_ALIVE_TIMEOUT = 15000L; // 15s

    final JSONRPCServerSession mRpcSession;

    final JSONRPCServerSession getRpcSession(){
        return mRpcSession;
    }

    final Set<String> mRequiredNodes = new HashSet<>();
    final Set<String> mChangedNodes = new HashSet<>();
    final Set<String> mRequiredConfigEntries = new HashSet<>();
    final Set<String> mChangedConfigEntries = new HashSet<>();

    private long mLastAccessTime;

    private Node mNode;

    final Node getNode() {
        return mNode;
    }

    final void setNode(Node node) {
        mNode = node;
    }

    private int mPingId;

    final int getPingId() {
        return mPingId;
    }

    final void setPingId(int pingId) {
        mPingId = pingId;
    }

    NodeSession(JSONRPCServerSession rpcSession){
        mRpcSession = rpcSession;
    }

    final boolean isAlive(){
        // With the last access at 1000 ms the session is alive until just before 16000 ms.
        if (System.currentTimeMillis() < getExpireTime()){
            return true;
        } else {
            return false;
        }
    }

    final long getExpireTime(){
        return mLastAccessTime + KEEP_ALIVE_TIMEOUT;
    }

    final void updateLastAccessTime(){
        mLastAccessTime = System.currentTimeMillis();
    }

    final void onNodeChanged(Node node){
        // Only names this session required are recorded; the fetch handlers clear them again.
        if (mRequiredNodes.contains(node.getName())){
            mChangedNodes.add(node.getName());
        }
    }

    final void onConfigEntryChanged(String name){
        if (mRequiredConfigEntries.contains(name)){
            mChangedConfigEntries.add(name);
        }
    }

    @Override
    public String toString(){
        return mRpcSession.toString();
    }
}
