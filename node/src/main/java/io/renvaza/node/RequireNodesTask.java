/*
 * Requests information about the nodes of one name from the region's node server and passes the
 * result to LocalNode. The optional builder chooses specific indexes. When the builder is absent
 * or adds none, the task records interest in every node of that name and sends an empty index set.
 * Interest is recorded on LocalNode before the request goes out.
 */
package io.renvaza.node;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequireNodesTask extends NodeRequestTask<NodeApplication> {

    private static final Logger log = LoggerFactory.getLogger(RequireNodesTask.class);

    private final String mRequiredNodeName;
    private final NodeIndexSetBuilder mNodeIndexSetBuilder;

    public RequireNodesTask(NodeApplication application, LocalNode localNode, String requiredNodeName) {
        this(application, localNode, requiredNodeName, null);
    }

    public RequireNodesTask(NodeApplication application, LocalNode localNode, String requiredNodeName,
                            NodeIndexSetBuilder nodeIndexSetBuilder) {
        super(application, localNode);
        mRequiredNodeName = requiredNodeName;
        mNodeIndexSetBuilder = nodeIndexSetBuilder;
    }

    @Override
    protected void doExecute() {
        // A TreeSet keeps the indexes sorted, so the log shows, for example, [1, 3, 7], and
        // requireNode is called in ascending index order.
        Set<Integer> nodeIndexSet = new TreeSet<>();
        if (mNodeIndexSetBuilder != null) {
            mNodeIndexSetBuilder.build(nodeIndexSet);
        }

        if (!nodeIndexSet.isEmpty()) {
            log.info("Requiring nodes '{}'{}", mRequiredNodeName, nodeIndexSet);
            for (Integer index : nodeIndexSet) {
                mLocalNode.requireNode(mRequiredNodeName, index);
            }
        } else {
            log.info("Requiring all nodes named '{}'", mRequiredNodeName);
            mLocalNode.requireAllNodes(mRequiredNodeName);
        }

        new InnerAsyncTask<List<NodeInfo>>() {
            @Override
            protected List<NodeInfo> doInBackground(Void... params) throws Throwable {
                NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
                // The server receives this same set, which is empty in the all-nodes case.
                return client.connect().requireNodes(mRequiredNodeName, nodeIndexSet);
            }

            @Override
            protected void onFinish(List<NodeInfo> nodeInfos) {
                mLocalNode.onRequiredNodesLoaded(mRequiredNodeName, nodeInfos);
                finish();
            }
        }.execute();
    }

    public interface NodeIndexSetBuilder {
        void build(Set<Integer> indexes);
    }

}
