package io.renvaza.os;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A unit of work run on the main loop; it ends with {@link #finish} or {@link #fail}. */
public abstract class Task {
	private static final Logger log = LoggerFactory.getLogger(Task.class);

	private final Handler mHandler = new Handler();

	/**
	 * Only queues the work; doExecute later runs on the main loop thread, never on the caller's.
	 */
	public final void execute() {
		mHandler.post(this::doExecute);
	}

	protected abstract void doExecute();

	protected final void finish() {
		log.debug("{} finished", getClass().getSimpleName());
	}

	protected final void fail(Throwable cause) {
		log.error("{} failed", getClass().getSimpleName(), cause);
	}
}
