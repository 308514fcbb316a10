package io.renvaza.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link #doInBackground} off the main loop and delivers its result to
 * {@link #onFinish} or its failure to {@link #onFailure} on the main loop.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final Logger log = LoggerFactory.getLogger(AsyncTask.class);

	/**
	 * Worker threads are daemons, so unfinished background work never keeps the process alive; the
	 * cached pool adds a thread for each task running at once.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "async-task");
		thread.setDaemon(true);
		return thread;
	});

	private final Handler mHandler = new Handler();

	@SafeVarargs
	public final void execute(Params... params) {
		sExecutor.execute(() -> {
			try {
				Result result = doInBackground(params);
				// The result is handed to the main loop, so onFinish never runs on a worker
				// thread; an exception it throws is logged there.
				mHandler.post(() -> onFinish(result));
			} catch (Throwable cause) {
				mHandler.post(() -> onFailure(cause));
			}
		});
	}

	protected abstract Result doInBackground(Params... params) throws Throwable;

	protected void onFinish(Result result) {
	}

	protected void onFailure(Throwable cause) {
		log.warn("Background work failed", cause);
	}
}
