/*
 * A line-based JSON-RPC 2.0 server. start binds the port, and an accept thread gives each
 * connection a session and its own reader thread. Each reader posts every line it reads to the
 * main loop, where dispatch parses it, picks the handler by method, decodes the params and calls
 * the handler, which answers through the session. Since every dispatch and every close notice runs
 * on the one main loop, handlers run one at a time, and one connection's requests run in the order
 * they arrived.
 */
package io.renvaza.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.renvaza.os.Handler;
import io.renvaza.rpc.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JSON-RPC 2.0 server over TCP, one JSON object a line. Each connection is one
 * {@link JSONRPCServerSession}; every request is handled on the main loop.
 */
public class JSONRPCServer {
	private static final Logger log = LoggerFactory.getLogger(JSONRPCServer.class);

	/**
	 * Error codes defined by JSON-RPC 2.0 for parse errors, unknown methods, bad params and
	 * internal errors.
	 */
	static final int ERROR_PARSE = -32700;
	static final int ERROR_METHOD_NOT_FOUND = -32601;
	static final int ERROR_INVALID_PARAMS = -32602;
	static final int ERROR_INTERNAL = -32603;

	private final ServerConfig mConfig;
	/**
	 * Keyed by method name; a second handler for the same method replaces the first. dispatch
	 * reads it on the main loop.
	 */
	private final Map<String, JSONRPCMessageHandler> mMessageHandlers = new HashMap<>();
	private final Handler mHandler = new Handler();
	private final AtomicLong mNextSessionId = new AtomicLong(1);
	/**
	 * Does nothing until a listener is set.
	 */
	private Consumer<JSONRPCServerSession> mSessionClosedListener = session -> { };

	public JSONRPCServer(ServerConfig config) {
		mConfig = config;
	}

	public final void addMessageHandler(JSONRPCMessageHandler<?> handler) {
		mMessageHandlers.put(handler.getMessageType(), handler);
	}

	/** Runs on the main loop once a session's connection is closed, after its last request. */
	public final void setSessionClosedListener(Consumer<JSONRPCServerSession> listener) {
		mSessionClosedListener = listener;
	}

	/** Listens on the configured port and accepts connections in the background. */
	public void start() {
		ServerSocket serverSocket;
		try {
			// Fails at once if the port can't be bound, before any thread starts.
			serverSocket = new ServerSocket(mConfig.getPort());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot listen on port " + mConfig.getPort(), e);
		}
		log.info("Listening on port {}", mConfig.getPort());
		Thread thread = new Thread(() -> {
			// The loop never ends; a failed accept is logged and the next connection is awaited.
			while (true) {
				try {
					Socket socket = serverSocket.accept();
					// Sessions are numbered "1", "2", ... in the order they are accepted.
					JSONRPCServerSession session = new JSONRPCServerSession(String.valueOf(mNextSessionId.getAndIncrement()), socket);
					Thread reader = new Thread(() -> read(session, socket), "jsonrpc-session");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					log.error("Cannot accept a connection", e);
				}
			}
		}, "jsonrpc-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void read(JSONRPCServerSession session, Socket socket) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String text = line;
				// Lines are posted in the order they are read, so one connection's requests are
				// dispatched in that order.
				mHandler.post(() -> dispatch(session, text));
			}
		} catch (IOException e) {
			// the connection is lost
		}
		log.debug("{} closed", session);
		// Posted after every line of the session has been posted, so the listener runs after its
		// last request. Closing the reader has already closed the socket.
		mHandler.post(() -> mSessionClosedListener.accept(session));
	}

	@SuppressWarnings("unchecked")
	private void dispatch(JSONRPCServerSession session, String text) {
		JSONObject message;
		try {
			// A line that is not JSON is answered with a null id and code -32700.
			message = JSON.parseObject(text);
		} catch (RuntimeException e) {
			session.sendError(null, ERROR_PARSE, "Parse error");
			return;
		}
		// A request without an id gets its answer with a null id.
		Object id = message.get("id");
		String method = message.getString("method");
		JSONRPCMessageHandler handler = mMessageHandlers.get(method);
		if (handler == null) {
			session.sendError(id, ERROR_METHOD_NOT_FOUND, "Method not found: " + method);
			return;
		}
		JSONRPCRequest request = handler.createMessage();
		request.setId(id);
		try {
			// The params are handed over as JSON text; any decoding failure is answered with
			// -32602.
			request.decodeParams(message.getString("params"));
		} catch (Throwable e) {
			session.sendError(id, ERROR_INVALID_PARAMS, "Invalid params");
			return;
		}
		try {
			// Success sends nothing here, because the handler answers itself. Only a
			// RuntimeException is turned into a -32603 answer.
			handler.handleMessage(session, request);
		} catch (RuntimeException e) {
			log.error("Failed to handle '{}' from {}", method, session, e);
			session.sendError(id, ERROR_INTERNAL, "Internal error");
		}
	}
}
