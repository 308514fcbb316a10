/*
 * Registers the local node with the application, starts a PingTask for it, and then finishes at
 * once without waiting for the ping.
 */
package io.renvaza.node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeNodeTask extends NodeRequestTask<NodeApplication>{
	private static final Logger log = LoggerFactory.getLogger(InitializeNodeTask.class);
	
	public InitializeNodeTask(NodeApplication app, LocalNode node) {
		super(app, node);
	}

	@Override
	protected void doExecute() {
		log.info("Initializing '{}'", mLocalNode.getName());
		// Throws IllegalStateException if a node with this name was already added.
		mApplication.addLocalNode(mLocalNode);
		new PingTask(mApplication, mLocalNode).execute();
		finish();
	}
}
