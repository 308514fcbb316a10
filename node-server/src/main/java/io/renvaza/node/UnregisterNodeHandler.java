/*
 * Answers an unregister request on the node server. A session may only remove the node it
 * registered itself, and only by that node's name. The node leaves its group and the session
 * forgets it. The saved registrations are then rewritten and the change is announced, before
 * success is answered.
 */
package io.renvaza.node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnregisterNodeHandler extends NodeRequestHandler<NodeServerApplication, UnregisterNodeRequest> {
    private static final Logger log = LoggerFactory.getLogger(UnregisterNodeHandler.class);

    UnregisterNodeHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return UnregisterNodeRequest.METHOD;
    }

    @Override
    public UnregisterNodeRequest createMessage() {
        return new UnregisterNodeRequest();
    }

    @Override
    public void handleMessage(NodeSession session, UnregisterNodeRequest request) {
        Node node = session.getNode();
        // A session with no node, or one naming another group, gets error -1 and nothing changes;
        // a gate session asking to unregister "game" is refused this way.
        if (node == null || !node.getName().equals(request.getNodeName())) {
            session.getRpcSession().sendError(request, -1); /* no such node registered by this session */
            return;
        }

        mApplication.getNodeGroup(node.getName()).remove(node.getIndex());
        session.setNode(null);
        mApplication.saveRegisteredNodes();
        mApplication.notifyNodeChanged(node);
        log.info("'{}'[{}] unregistered", node.getName(), node.getIndex());

        session.getRpcSession().sendSuccess(request);
    }
}
