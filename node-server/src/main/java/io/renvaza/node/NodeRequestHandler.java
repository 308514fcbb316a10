/*
 * Base for node-server request handlers: resolves the transport session to its NodeSession, marks
 * it accessed, then calls the subclass hook.
 */
package io.renvaza.node;

import io.renvaza.jsonrpc.JSONRPCMessageHandler;
import io.renvaza.jsonrpc.JSONRPCRequest;
import io.renvaza.jsonrpc.JSONRPCServerSession;
import io.renvaza.rpc.Session;

public abstract class NodeRequestHandler<A extends NodeServerApplication, R extends JSONRPCRequest> extends JSONRPCMessageHandler<R> {
    protected final A mApplication;

    public NodeRequestHandler(A app){
        mApplication = app;
    }

    protected abstract void handleMessage(NodeSession session, R request);

    @Override
    public final void handleMessage(Session rpcSession, R request){
        NodeSession session = mApplication.getSession((JSONRPCServerSession) rpcSession);
        // Every request of any type refreshes the keep-alive window that NodeSession.isAlive and
        // Node.isAlive read.
        session.updateLastAccessTime();
        handleMessage(session, request);
    }
}
