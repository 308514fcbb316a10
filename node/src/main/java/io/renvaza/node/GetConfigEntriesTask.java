/*
 * Loads the values of a fixed list of config entries from the local node's regional server and
 * hands them to LocalNode.onRequiredConfigEntriesLoaded as a name-to-value map. The network call
 * runs in the background; the map is built and delivered in onFinish, before the task finishes.
 */
package io.renvaza.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetConfigEntriesTask<T extends NodeApplication> extends NodeRequestTask<T>{
	private static final Logger log = LoggerFactory.getLogger(GetConfigEntriesTask.class);
	
	private final List<String> mNames = new ArrayList<>();
	
	public GetConfigEntriesTask(T application, LocalNode localNode, List<String> names) {
		super(application, localNode);
		// Copies the names, so later changes to the caller's list do not alter what is requested.
		mNames.addAll(names);
	}
	
	@Override
	protected void doExecute() {
		log.info("Loading config entries {}", mNames);
		new InnerAsyncTask<List<ConfigEntry>>() {
			@Override
			protected List<ConfigEntry> doInBackground(Void... params) throws Throwable {
				NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
				return client.connect().getConfigEntries(mNames);
			}

			@Override
			protected void onFinish(List<ConfigEntry> entryList) {
				// If the server returns the same name twice, the later value wins.
				Map<String,String> entries = new HashMap<>();
				for(ConfigEntry entry:entryList){
					entries.put(entry.getName(), entry.getValue());
				}
				mLocalNode.onRequiredConfigEntriesLoaded(entries);
				finish();
			}
		}.execute();
	}
}
