/*
 * Serves a session's request for the live nodes of one named group. An unknown group gets an error
 * and nothing is recorded; otherwise the group name is added to the session's required groups and
 * the reply lists the group's alive nodes, filtered with the requested indexes.
 */
package io.renvaza.node;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequireNodesHandler extends NodeRequestHandler<NodeServerApplication, RequireNodesRequest> {
    private static final Logger log = LoggerFactory.getLogger(RequireNodesHandler.class);

    RequireNodesHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return RequireNodesRequest.METHOD;
    }

    @Override
    public RequireNodesRequest createMessage() {
        return new RequireNodesRequest();
    }

    @Override
    public void handleMessage(NodeSession session, RequireNodesRequest request) {
        String nodeName = request.getNodeName();
        // The index set goes unchanged to makeAliveNodeInfoList, which decides how it narrows the
        // result.
        Set<Integer> nodeIndexes = request.getNodeIndexes();

        NodeGroup group = mApplication.getNodeGroup(nodeName);
        // This check comes before the name is stored, so the session never records an unknown
        // group.
        if (group == null) {
            // no such node group.
            session.getRpcSession().sendError(request, RequireNodesRequest.ERROR_INVALID_NODE_NAME);
            return;
        }

        // Remember the required group for this session and reply with its alive nodes.
        session.mRequiredNodes.add(nodeName);
        session.getRpcSession().sendResult(request, mApplication.makeAliveNodeInfoList(group, nodeIndexes));
    }
}
