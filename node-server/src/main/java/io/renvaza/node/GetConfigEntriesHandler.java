/*
 * Returns the current value of each config entry a session names, paired with its name, and clears
 * those names from the session's pending-change set.
 */
package io.renvaza.node;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetConfigEntriesHandler extends NodeRequestHandler<NodeServerApplication, GetConfigEntriesRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetConfigEntriesHandler.class);

    GetConfigEntriesHandler(NodeServerApplication application) {
        super(application);
    }

    @Override
    public String getMessageType() {
        return GetConfigEntriesRequest.METHOD;
    }

    @Override
    public GetConfigEntriesRequest createMessage() {
        return new GetConfigEntriesRequest();
    }

    @Override
    public void handleMessage(NodeSession session, GetConfigEntriesRequest request) {
        // Clearing first means later pings report only changes made after this fetch.
        // getConfigEntry gives null for an unknown name, and that null is passed to ConfigEntry
        // unchanged.
        session.mChangedConfigEntries.removeAll(request.getNames());
        List<ConfigEntry> results = new ArrayList<>();
        for (String name: request.getNames()){
            results.add(new ConfigEntry(name, mApplication.getConfigEntry(name)));
        }
        session.getRpcSession().sendResult(request, results);
    }
}
