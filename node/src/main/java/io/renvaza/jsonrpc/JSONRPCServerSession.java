/*
 * Holds one accepted connection and writes the answers to its requests, one JSON object per line.
 * Results and errors are both built on answer(), which copies the request's id.
 */
package io.renvaza.jsonrpc;

import com.alibaba.fastjson.JSONObject;

import io.renvaza.rpc.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One client connection of a {@link JSONRPCServer}, through which its requests are answered. */
public class JSONRPCServerSession implements Session {
	private static final Logger log = LoggerFactory.getLogger(JSONRPCServerSession.class);

	private final String mSessionId;
	private final Socket mSocket;
	private final OutputStream mOutput;

	JSONRPCServerSession(String sessionId, Socket socket) throws IOException {
		mSessionId = sessionId;
		mSocket = socket;
		mOutput = socket.getOutputStream();
	}

	@Override
	public final String getSessionId() {
		return mSessionId;
	}

	@Override
	public final String getRemoteHost() {
		return mSocket.getInetAddress().getHostAddress();
	}

	/**
	 * The result is put in as it is, so sendSuccess answers with the JSON value true.
	 */
	public final void sendResult(JSONRPCRequest<?> request, Object result) {
		JSONObject answer = answer(request.getId());
		answer.put("result", result);
		send(answer);
	}

	public final void sendSuccess(JSONRPCRequest<?> request) {
		sendResult(request, true);
	}

	/**
	 * Code -1 on method m gives the message "Error -1 in 'm'".
	 */
	public final void sendError(JSONRPCRequest<?> request, int code) {
		sendError(request.getId(), code, "Error " + code + " in '" + request.getMethod() + "'");
	}

	final void sendError(Object id, int code, String message) {
		JSONObject error = new JSONObject(true);
		error.put("code", code);
		error.put("message", message);
		JSONObject answer = answer(id);
		answer.put("error", error);
		send(answer);
	}

	private static JSONObject answer(Object id) {
		// An ordered JSONObject writes jsonrpc and id first, then result or error.
		JSONObject answer = new JSONObject(true);
		answer.put("jsonrpc", "2.0");
		answer.put("id", id);
		return answer;
	}

	/**
	 * Synchronized so that two answers don't interleave on the socket. A failed write is only
	 * logged, and the caller is not told.
	 */
	private synchronized void send(JSONObject answer) {
		try {
			mOutput.write((answer.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
			mOutput.flush();
		} catch (IOException e) {
			log.warn("Cannot answer {}: {}", this, e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "session " + mSessionId + " (" + getRemoteHost() + ":" + mSocket.getPort() + ")";
	}
}
