/*
 * Handles a node's registration request: checks the group name and UUID, then either reuses the
 * node already known for that UUID or creates one with a new group index. A new node is persisted
 * before the reply. Every successful path ends in finishRegistration, which links the session and
 * node, records where the node listens, notifies the application and replies with the node's info.
 * Each rejection sends one error code and returns, so a request gets a single reply.
 */
package io.renvaza.node;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RegisterNodeHandler extends NodeRequestHandler<NodeServerApplication, RegisterNodeRequest> {
    private static final Logger log = LoggerFactory.getLogger(RegisterNodeHandler.class);

    RegisterNodeHandler(NodeServerApplication app) {
        super(app);
    }

    @Override
    public String getMessageType() {
        return RegisterNodeRequest.METHOD;
    }

    @Override
    public RegisterNodeRequest createMessage() {
        return new RegisterNodeRequest();
    }

    @Override
    public void handleMessage(NodeSession session, RegisterNodeRequest request) {
        NodeGroup group = mApplication.getNodeGroup(request.getName());
        if (group == null) {
            // The name must match an existing group; groups are not created here.
            session.getRpcSession().sendError(request, RegisterNodeRequest.ERROR_INVALID_NODE_NAME); /* group not exists */
            return;
        }

        // StringUtils.isEmpty treats both null and "" as missing.
        if (StringUtils.isEmpty(request.getUUID())) {
            session.getRpcSession().sendError(request, RegisterNodeRequest.ERROR_INVALID_NODE_UUID); /* no uuid */
            return;
        }

        Node node = group.get(request.getUUID());
        if (node != null) {
            // A negative index skips the index check; otherwise the index must match the known node.
            if (request.getIndex() < 0) {
                // A live node with the same UUID is not replaced at once; the decision is deferred
                // to the application's handler at the current session's expire time.
                if (node.isAlive()) {
                    // Retry once the current session has expired.
                    mApplication.getHandler().postAtTime(() -> {
                        if (node.isAlive()) {
                            // current session is still alive
                            session.getRpcSession().sendError(request, RegisterNodeRequest.ERROR_DUPLICATE_NODE);
                        } else {
                            finishRegistration(session, request, node);
                        }
                    }, node.getSession().getExpireTime());
                    // Returning here leaves the only reply to the deferred task, which sends
                    // either the duplicate error or the registration result.
                    return;
                }

            } else if (request.getIndex() != node.getIndex()) {
                log.warn("'{}'[{}] is trying to register on {} which is running '{}'[{}]",
                        request.getName(), request.getIndex(), session.getRpcSession().getRemoteHost(),
                        node.getName(), node.getIndex());
                session.getRpcSession().sendError(request, RegisterNodeRequest.ERROR_INVALID_NODE_INDEX); /* uuid in use. */

                return;
            }

            // Reached when the index check was skipped and the node is not alive, or when the
            // index matched; the existing node keeps its stored index.
            finishRegistration(session, request, node);
            return;
        }

        // A UUID the group does not know cannot claim an index; new nodes must send a negative
        // index and take one from the group.
        if (request.getIndex() >= 0) {
            session.getRpcSession().sendError(request, RegisterNodeRequest.ERROR_INVALID_NODE_INDEX); /* index given for unknown uuid. */
            return;
        }

        int newNodeIndex = group.genNodeIndex();
        // A negative value from genNodeIndex means the group has no free index.
        if (newNodeIndex < 0) {
            session.getRpcSession().sendError(request, RegisterNodeRequest.ERROR_TOO_MANY_NODES); /* no node index available. */
            return;
        }

        Node newNode = new Node(request.getName(), request.getUUID(), newNodeIndex);
        group.add(newNode);
        // Saved before replying, so the UUID-to-index mapping is stored once the node learns its
        // index.
        mApplication.saveRegisteredNodes();

        finishRegistration(session, request, newNode);
    }

    private void finishRegistration(NodeSession session, RegisterNodeRequest request, Node node) {
        // The link is set in both directions, so the node can reach its session and the session
        // its node.
        node.setSession(session);
        session.setNode(node);
        // The address is the connection's remote host, while the port is whatever the request
        // reports.
        node.setAddress(session.getRpcSession().getRemoteHost());
        node.setPort(request.getPort());

        // Address and port are set first, so the change notice carries the new location.
        mApplication.notifyNodeChanged(node);
        log.info("'{}'[{}] registered at {}:{}", node.getName(), node.getIndex(), node.getAddress(),
                node.getPort());

        session.getRpcSession().sendResult(request, node.toNodeInfo());
    }
}
