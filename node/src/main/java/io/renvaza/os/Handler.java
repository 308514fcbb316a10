/*
 * One shared queue and one thread make up the main loop of the process. Every Handler instance
 * posts to the same static queue, ordered by run time and then by post order. The loop sleeps
 * until the earliest message is due or a new post wakes it, then runs that message outside the
 * lock.
 */
package io.renvaza.os;

import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts work to the process's one main loop, which runs it in time order.
 * The loop thread is not a daemon: it keeps the process alive.
 */
public class Handler {
	private static final Logger log = LoggerFactory.getLogger(Handler.class);

	private static class Message implements Comparable<Message> {
		final Runnable mRunnable;
		final long mTime;
		final long mSequence;

		Message(Runnable runnable, long time, long sequence) {
			mRunnable = runnable;
			mTime = time;
			mSequence = sequence;
		}

		@Override
		public int compareTo(Message other) {
			// Messages due at the same time run in the order they were posted.
			int c = Long.compare(mTime, other.mTime);
			return c != 0 ? c : Long.compare(mSequence, other.mSequence);
		}
	}

	private static final PriorityQueue<Message> sQueue = new PriorityQueue<>();
	private static long sSequence;

	static {
		// Started when the class is first loaded, that is, with the first Handler.
		Thread thread = new Thread(Handler::loop, "main-loop");
		thread.start();
	}

	private static void loop() {
		while (true) {
			Message message;
			synchronized (sQueue) {
				message = sQueue.peek();
				// With an empty queue the delay is 0, and wait(0) sleeps until a post notifies.
				long delay = message == null ? 0 : message.mTime - System.currentTimeMillis();
				if (message == null || delay > 0) {
					try {
						// After waking it checks again, since the new post may be earlier than the
						// one it was waiting for.
						sQueue.wait(delay);
					} catch (InterruptedException e) {
						// An interrupt stops the loop for good.
						return;
					}
					continue;
				}
				// The message is taken under the lock but run outside it, so work that posts more
				// work doesn't block.
				sQueue.poll();
			}
			try {
				message.mRunnable.run();
			} catch (Throwable e) {
				log.error("Unhandled error on the main loop", e);
			}
		}
	}

	public final void post(Runnable runnable) {
		postAtTime(runnable, System.currentTimeMillis());
	}

	public final void postDelayed(Runnable runnable, long delayMillis) {
		postAtTime(runnable, System.currentTimeMillis() + delayMillis);
	}

	/** Runs the work at a wall-clock time, in milliseconds. */
	public final void postAtTime(Runnable runnable, long timeMillis) {
		synchronized (sQueue) {
			// notify wakes the loop, so a message posted earlier than the one it waits for isn't
			// held up.
			sQueue.add(new Message(runnable, timeMillis, sSequence++));
			sQueue.notify();
		}
	}
}
