/*
 * Runs one ping against the region's node server off the handler thread, then keeps the cycle
 * going by posting a fresh PingTask after PING_INTERVAL. The only exception is an unrecognised
 * failure, which ends the process. The reply's ping id is compared with the one stored on
 * LocalNode. A stored id of zero or less means first contact, and the reply's id is adopted. A
 * match delivers the changed node and config entry lists. A reply id of 0 means the server reset,
 * so every required node group and config entry is re-requested through RequireNodesTask and
 * RequireConfigEntriesTask. Any other id is ignored.
 */
package io.renvaza.node;

import io.renvaza.os.AsyncTask;
import io.renvaza.rpc.TimeoutException;

import java.net.ConnectException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingTask extends NodeRequestTask<NodeApplication> {

    private static final Logger log = LoggerFactory.getLogger(PingTask.class);

    /**
     * Delay given to postDelayed before the next ping starts, used both after a reply and after a
     * recoverable failure.
     */
    static final int PING_INTERVAL = 2000;

    PingTask(NodeApplication app, LocalNode node) {
        super(app, node);
    }

    @Override
    protected void doExecute() {
        new AsyncTask<Void, Void, PingRequest.Result>() {
            @Override
            protected PingRequest.Result doInBackground(Void... params) throws Throwable {
                NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
                return client.connect().ping(mLocalNode);
            }

            @Override
            protected void onFinish(PingRequest.Result result) {
                // A stored id above zero means an earlier ping in this session already succeeded;
                // otherwise this reply is the first.
                if (mLocalNode.getPingId() > 0) {
                    if (mLocalNode.getPingId() == result.ping_id) {
                        if (!result.changed_nodes.isEmpty()) {
                            mLocalNode.onRequiredNodesChanged(result.changed_nodes);
                        }
                        if (!result.changed_config_entries.isEmpty()) {
                            mLocalNode.onRequiredConfigEntriesChanged(result.changed_config_entries);
                        }
                    } else if (result.ping_id == 0) {
                        // Ping ID was reset; require all nodes and config entries again.
                        mLocalNode.setPingId(0);
                        // Each required node name gets its own RequireNodesTask. Its builder
                        // copies the index keys tracked for that name when the task runs
                        // doExecute. If that key set is empty, the task falls back to requiring
                        // every node of the name.
                        for (String nodeName : mLocalNode.mRequiredNodes.keySet()) {
                            new RequireNodesTask(mApplication, mLocalNode, nodeName,
                                    new RequireNodesTask.NodeIndexSetBuilder() {
                                @Override
                                public void build(Set<Integer> indexes) {
                                    indexes.addAll(mLocalNode.mRequiredNodes.get(nodeName).keySet());
                                }
                            }).execute();
                        }
                        // Config entries are re-requested only when some are tracked, so no
                        // request is sent with an empty name set.
                        if (!mLocalNode.mRequiredConfigEntries.isEmpty()) {
                            new RequireConfigEntriesTask(mApplication, mLocalNode,
                                    new RequireConfigEntriesTask.NameSetBuilder() {
                                @Override
                                public void build(Set<String> names) {
                                    names.addAll(mLocalNode.mRequiredConfigEntries);
                                }
                            }).execute();
                        }
                    }
                } else {
                    // Initial ping, setup the ping ID
                    mLocalNode.setPingId(result.ping_id);
                }

                // The next ping is scheduled only after this reply is handled, so pings never
                // overlap; each starts PING_INTERVAL after the previous one finished.
                mApplication.getHandler().postDelayed(() -> {
                    new PingTask(mApplication, mLocalNode).execute();
                }, PING_INTERVAL);
                finish();
            }

            @Override
            protected void onFailure(Throwable cause) {
                if (cause instanceof NotRegisteredException) {
                    log.warn("Lost connection to the NodeServer. Re-registering...");
                    // Re-registration is posted at once, while pinging resumes after the usual
                    // delay.
                    mApplication.getHandler().post(() -> {
                        new RegisterNodeTask(mApplication, mLocalNode).execute();
                    });
                    mApplication.getHandler().postDelayed(() -> {
                        new PingTask(mApplication, mLocalNode).execute();
                    }, PING_INTERVAL);
                    finish();
                } else if (cause instanceof ConnectException || cause instanceof TimeoutException) {
                    // The client is closed here, and the next ping calls connect() on it again.
                    mApplication.getNodeClient(mLocalNode.getRegion()).close();
                    mApplication.getHandler().postDelayed(() -> {
                        new PingTask(mApplication, mLocalNode).execute();
                    }, PING_INTERVAL);
                    finish();
                } else {
                    // Any other failure is treated as fatal and ends the process with status -1.
                    log.error("Unhandled error", cause);
                    System.exit(-1);
                }
            }
        }.execute();
    }

}
