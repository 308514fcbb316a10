/*
 * A client for a line-based JSON-RPC server. connect opens a socket, and the new Connection starts
 * a daemon thread that reads answers. call puts a future under a fresh id in that connection's
 * pending map, writes the request and waits. The reader completes the future whose id matches the
 * answer. When the connection is lost, close fails every pending future with ConnectException, and
 * the next connect opens a new connection. mConnection is read and replaced under the client's
 * lock, while waiting for an answer happens outside it.
 */
package io.renvaza.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.renvaza.rpc.TimeoutException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps one connection to a JSON-RPC server, one JSON object a line, and matches the
 * answers to the requests by id. A refused or lost connection fails a call with
 * {@link ConnectException}, no answer in time with {@link TimeoutException}.
 */
public class JSONRPCClient {
	private final String mHost;
	private final int mPort;
	/**
	 * Ids keep growing across reconnects and start at 1.
	 */
	private final AtomicLong mNextId = new AtomicLong(1);
	private Connection mConnection;

	public JSONRPCClient(String host, int port) {
		mHost = host;
		mPort = port;
	}

	/** Opens a connection unless one is open. */
	public synchronized void connect(int timeout) throws ConnectException, TimeoutException {
		// A connection whose reader has ended or whose write has failed counts as closed and is
		// replaced.
		if (mConnection != null && !mConnection.mClosed) {
			return;
		}
		Socket socket = new Socket();
		try {
			// The timeout is in milliseconds; 0 waits without limit.
			socket.connect(new InetSocketAddress(mHost, mPort), timeout);
			// The Connection constructor starts reading at once; if the streams can't be had, its
			// IOException is reported as ConnectException below.
			mConnection = new Connection(socket);
		} catch (SocketTimeoutException e) {
			closeQuietly(socket);
			throw new TimeoutException("Connecting to " + mHost + ":" + mPort + " timed out");
		} catch (IOException e) {
			closeQuietly(socket);
			throw (ConnectException) new ConnectException("Cannot connect to " + mHost + ":" + mPort).initCause(e);
		}
	}

	public synchronized void close() {
		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
	}

	JSONObject call(JSONRPCRequest<?> request, int timeout) throws Throwable {
		Connection connection;
		synchronized (this) {
			// Only the field read holds the lock, so several calls can wait on one connection at
			// the same time.
			connection = mConnection;
		}
		if (connection == null || connection.mClosed) {
			throw new ConnectException("Not connected to " + mHost + ":" + mPort);
		}
		long id = mNextId.getAndIncrement();
		request.setId(id);
		CompletableFuture<JSONObject> answer = new CompletableFuture<>();
		// The future is registered before the write, so an answer that comes back at once still
		// finds it.
		connection.mPending.put(id, answer);
		try {
			connection.write(request.encode());
			// With a timeout of 3000 the call waits at most 3 s for the reader to complete the
			// future.
			return answer.get(timeout, TimeUnit.MILLISECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			throw new TimeoutException("No answer to '" + request.getMethod() + "' in " + timeout + " ms");
		} catch (ExecutionException e) {
			// A lost connection completes the future with ConnectException, which is rethrown here
			// unwrapped.
			throw e.getCause();
		} finally {
			// Removed in every case, so an answer that arrives after a timeout finds no future and
			// is dropped.
			connection.mPending.remove(id);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	private static class Connection {
		final Socket mSocket;
		final OutputStream mOutput;
		final Map<Long, CompletableFuture<JSONObject>> mPending = new ConcurrentHashMap<>();
		/**
		 * Volatile, because the reader thread and write failures set it while calling threads
		 * check it.
		 */
		volatile boolean mClosed;

		Connection(Socket socket) throws IOException {
			mSocket = socket;
			mOutput = socket.getOutputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread thread = new Thread(() -> read(reader), "jsonrpc-client");
			thread.setDaemon(true);
			thread.start();
		}

		private void read(BufferedReader reader) {
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					JSONObject answer = JSON.parseObject(line);
					// An answer with no id reads as 0, and ids start at 1, so it matches nothing.
					CompletableFuture<JSONObject> pending = mPending.get(answer.getLongValue("id"));
					if (pending != null) {
						pending.complete(answer);
					}
				}
			} catch (Exception e) {
				// the connection is lost
			}
			// Reached at end of stream or on any error, including one line that fails to parse,
			// which ends the whole connection.
			close();
		}

		/**
		 * Synchronized so that the lines of concurrent calls are not interleaved.
		 */
		synchronized void write(String line) throws ConnectException {
			try {
				mOutput.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				mOutput.flush();
			} catch (IOException e) {
				close();
				throw (ConnectException) new ConnectException("Connection lost").initCause(e);
			}
		}

		/**
		 * Can run twice, from a failed write and from the reader; completing an already completed
		 * future has no effect.
		 */
		void close() {
			mClosed = true;
			closeQuietly(mSocket);
			for (CompletableFuture<JSONObject> pending : mPending.values()) {
				pending.completeExceptionally(new ConnectException("Connection lost"));
			}
		}
	}
}
