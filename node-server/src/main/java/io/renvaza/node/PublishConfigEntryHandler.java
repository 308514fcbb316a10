/*
 * Stores a config entry sent by a client, replacing any earlier value, then marks it changed on
 * each session that follows that name, and acknowledges.
 */
package io.renvaza.node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PublishConfigEntryHandler
        extends NodeRequestHandler<NodeServerApplication, PublishConfigEntryRequest> {
    private static final Logger log = LoggerFactory.getLogger(PublishConfigEntryHandler.class);

    PublishConfigEntryHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return PublishConfigEntryRequest.METHOD;
    }

    @Override
    public PublishConfigEntryRequest createMessage() {
        return new PublishConfigEntryRequest();
    }

    @Override
    public void handleMessage(NodeSession session, PublishConfigEntryRequest request) {
        mApplication.addEntry(request.getName(), request.getValue());
        // The sending session is marked too if it required the name. The value is kept only in the
        // in-memory map; nothing here writes it to the global config file.
        mApplication.notifyConfigEntryChanged(request.getName());
        session.getRpcSession().sendSuccess(request);
    }
}
