/*
 * Asks the local node's regional server for a fresh id in the background, stores it on the local
 * node, then finishes; retries on recoverable failures come from InnerAsyncTask.
 */
package io.renvaza.node;

public class GenerateNodeIdTask extends NodeRequestTask<NodeApplication>{
	
	public GenerateNodeIdTask(NodeApplication app, LocalNode localNode) {
		super(app, localNode);
	}

	@Override
	protected void doExecute() {
		new InnerAsyncTask<Long>() {
			@Override
			protected Long doInBackground(Void... params) throws Throwable {
				NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
				return client.connect().generateNodeId();
			}

			@Override
			protected void onFinish(Long id) {
				mLocalNode.setId(id);
				finish();
			}
			
		}.execute();
	}
}
