/*
 * Asks the node server for a set of config entries and hands their values to LocalNode. The
 * caller-supplied builder fills the name set, and LocalNode records the names as required before
 * the request goes out. The reply list is then turned into a name-to-value map for
 * onRequiredConfigEntriesLoaded.
 */
package io.renvaza.node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequireConfigEntriesTask extends NodeRequestTask<NodeApplication> {

    private static final Logger log = LoggerFactory.getLogger(RequireConfigEntriesTask.class);

    private final NameSetBuilder mNameSetBuilder;

    public RequireConfigEntriesTask(NodeApplication application, LocalNode localNode, NameSetBuilder nameSetBuilder) {
        super(application, localNode);
        mNameSetBuilder = nameSetBuilder;
    }

    @Override
    protected void doExecute() {
        Set<String> names = new HashSet<>();
        mNameSetBuilder.build(names);
        log.info("Requiring config entries {}", names);
        // The names are recorded before the network call, whether or not that call later succeeds.
        mLocalNode.requireConfigEntries(names);

        new InnerAsyncTask<List<ConfigEntry>>() {
            @Override
            protected List<ConfigEntry> doInBackground(Void... params) throws Throwable {
                NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
                return client.connect().requireConfigEntries(names);
            }

            @Override
            protected void onFinish(List<ConfigEntry> entryList) {
                Map<String, String> entries = new HashMap<>();
                // If the reply repeats a name, the later entry's value wins in the map.
                for (ConfigEntry entry : entryList) {
                    entries.put(entry.getName(), entry.getValue());
                }
                mLocalNode.onRequiredConfigEntriesLoaded(entries);
                finish();
            }
        }.execute();
    }

    public interface NameSetBuilder {
        void build(Set<String> names);
    }

}
