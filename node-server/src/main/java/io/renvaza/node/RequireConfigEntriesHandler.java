/*
 * Serves a session's request for configuration values and keeps the requested names on the
 * session. The reply covers every name the session has asked for so far, each paired with the
 * application's current value.
 */
package io.renvaza.node;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequireConfigEntriesHandler extends NodeRequestHandler<NodeServerApplication, RequireConfigEntriesRequest> {
    private static final Logger log = LoggerFactory.getLogger(RequireConfigEntriesHandler.class);

    RequireConfigEntriesHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return RequireConfigEntriesRequest.METHOD;
    }

    @Override
    public RequireConfigEntriesRequest createMessage() {
        return new RequireConfigEntriesRequest();
    }

    @Override
    public void handleMessage(NodeSession session, RequireConfigEntriesRequest request) {
        // Names from earlier requests stay on the session, so the list grows with each call.
        session.mRequiredConfigEntries.addAll(request.getNames());

        List<ConfigEntry> results = new ArrayList<>();
        // Iterates the whole stored collection, not only this request's names, so earlier names
        // are answered again with current values.
        for (String key : session.mRequiredConfigEntries) {
            results.add(new ConfigEntry(key, mApplication.getConfigEntry(key)));
        }

        session.getRpcSession().sendResult(request, results);
    }
}
