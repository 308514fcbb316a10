/*
 * Fetches info on the nodes sharing one name from the regional server and passes the list to
 * LocalNode.onRequiredNodesLoaded. An optional NodeIndexSetBuilder narrows the request to chosen
 * indexes; it is called afresh on each run of doExecute, including retries after recoverable
 * failures, so the set can change between attempts.
 */
package io.renvaza.node;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetNodesTask extends NodeRequestTask<NodeApplication>{
	private static final Logger log = LoggerFactory.getLogger(GetNodesTask.class);
	
	private final String mNodeName;
	
	private final NodeIndexSetBuilder mNodeIndexSetBuilder;
	
	public GetNodesTask(NodeApplication application, LocalNode localNode, String nodeName) {
		this(application, localNode, nodeName, null);
	}
	public GetNodesTask(NodeApplication application, LocalNode localNode, String nodeName, NodeIndexSetBuilder nodeIndexSetBuilder) {
		super(application, localNode);
		mNodeName = nodeName;
		mNodeIndexSetBuilder = nodeIndexSetBuilder;
	}
	
	@Override
	protected void doExecute() {
		// TreeSet keeps indexes sorted, so the log lists them in order, e.g. [0, 2, 5].
		Set<Integer> nodeIndexSet = new TreeSet<>();
		if(mNodeIndexSetBuilder != null) {
			mNodeIndexSetBuilder.build(nodeIndexSet);
		}
		// An empty set is logged as a request for all nodes of the name; the same empty set is
		// still sent to the server.
		if(nodeIndexSet.isEmpty()) {
			log.info("Loading info of all nodes named '{}'", mNodeName);
		}else {
			log.info("Loading info of nodes '{}'{}", mNodeName, nodeIndexSet);
		}
		
		new InnerAsyncTask<List<NodeInfo>>() {
			@Override
			protected List<NodeInfo> doInBackground(Void... params) throws Throwable {
				NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
				return client.connect().getNodes(mNodeName, nodeIndexSet);
			}

			@Override
			protected void onFinish(List<NodeInfo> nodeInfos) {
				mLocalNode.onRequiredNodesLoaded(mNodeName, nodeInfos);
				finish();
			}
		}.execute();
	}
	
	/**
	 * Callback that fills the passed, initially empty set with the indexes to request.
	 */
	public interface NodeIndexSetBuilder{
		void build(Set<Integer> nodeIndexSet);
	}
}
