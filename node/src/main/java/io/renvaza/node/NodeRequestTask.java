/*
 * Base for tasks that make one request on behalf of a local node; subclasses put the work in
 * doExecute, usually through an InnerAsyncTask. Its failure handler reruns doExecute after 2000 on
 * the application's handler for connection, timeout or not-registered errors, and exits the
 * process on any other error.
 */
package io.renvaza.node;

import io.renvaza.os.AsyncTask;
import io.renvaza.os.Task;
import io.renvaza.rpc.TimeoutException;

import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeRequestTask<A extends NodeApplication> extends Task {
	private static final Logger log = LoggerFactory.getLogger(NodeRequestTask.class);
	
	protected final A mApplication;
	protected final LocalNode mLocalNode;
	
	public NodeRequestTask(A app, LocalNode node) {
		mApplication = app;
		mLocalNode = node;
	}
	
	protected abstract class InnerAsyncTask<Result> extends AsyncTask<Void, Void, Result> {
		@Override
		protected final void onFailure(Throwable cause) {
			if(cause instanceof ConnectException || cause instanceof TimeoutException || cause instanceof NotRegisteredException) {
				// Recoverable failure: retry the whole task after a delay
				mApplication.getHandler().postDelayed(() -> {
					doExecute();
				}, 2000);
			}else {
				log.error("Unhandled exception", cause);
				System.exit(-1);
			}
		}
	}
}
