/*
 * Replies with the alive nodes of one named group, limited to the requested indexes when any are
 * given, and clears that group from the session's pending node changes.
 */
package io.renvaza.node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetNodesHandler extends NodeRequestHandler<NodeServerApplication, GetNodesRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetNodesHandler.class);

    GetNodesHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return GetNodesRequest.METHOD;
    }

    @Override
    public GetNodesRequest createMessage() {
        return new GetNodesRequest();
    }

    @Override
    public void handleMessage(NodeSession session, GetNodesRequest request) {
        String nodeName = request.getNodeName();
        // Cleared before the list is built, so a later ping flags this group again only after a
        // newer change.
        session.mChangedNodes.remove(nodeName);
        session.getRpcSession().sendResult(request, mApplication.makeAliveNodeInfoList(
                mApplication.getNodeGroup(nodeName), request.getNodeIndexes()));
    }
}
