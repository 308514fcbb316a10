/*
 * Handles keep-alive pings with a small handshake: a session starts with ping id 0, a ping
 * carrying 0 gets id 1 assigned, and later pings must send that id back to receive the changes
 * pending for this session.
 */
package io.renvaza.node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingHandler extends NodeRequestHandler<NodeServerApplication, PingRequest> {
    private static final Logger log = LoggerFactory.getLogger(PingHandler.class);

    PingHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return PingRequest.METHOD;
    }

    @Override
    public PingRequest createMessage() {
        return new PingRequest();
    }

    @Override
    public void handleMessage(NodeSession session, PingRequest request) {
        PingRequest.Result result = new PingRequest.Result();
        // Once the session has an id, a request with 0 gets the id again, a matching id gets the
        // pending changes, and any other id gets an invalid-id error.
        if (session.getPingId() > 0){
            result.ping_id = session.getPingId();
            if (request.getPingId() == 0){
                session.getRpcSession().sendResult(request, result);
            } else if (request.getPingId() == session.getPingId()) {
                NodeGroup group = mApplication.getNodeGroup(request.getNodeName());
                if (group != null){
                    Node node = group.get(request.getNodeIndex());
                    // A known node whose session has expired gets the not-registered error instead
                    // of changes.
                    if (node != null && !node.isAlive()){
                        session.getRpcSession().sendError(request, PingRequest.ERROR_NOT_REGISTERED);
                        return;
                    }
                }
                // The sets are copied, not cleared; the get handlers clear them, so the same names
                // repeat on each ping until fetched.
                result.changed_nodes.addAll(session.mChangedNodes);
                result.changed_config_entries.addAll(session.mChangedConfigEntries);
                session.getRpcSession().sendResult(request, result);
            } else {
                session.getRpcSession().sendError(request, PingRequest.ERROR_INVALID_PING_ID);
            }
        } else { // ping_id == 0
            // A nonzero id sent to a session with no id gets 0 back and none is assigned, so the
            // handshake restarts when the next ping sends 0.
            if (request.getPingId() > 0){
                // new session but node has registered
                result.ping_id = 0;
            } else {
                int pingId = 1;
                session.setPingId(pingId);
                result.ping_id = pingId;
            }
            session.getRpcSession().sendResult(request, result);
        }
    }
}
