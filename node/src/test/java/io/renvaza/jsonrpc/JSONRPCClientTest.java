/*
 * Checks client failure handling against local server sockets that never answer: a silent peer
 * must make a send time out, and a peer that drops the connection must fail the send while a later
 * connect still succeeds. Port 0 lets the system pick a free port.
 */
package io.renvaza.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import io.renvaza.rpc.TimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class JSONRPCClientTest {
    private static JSONRPCRequest<String> request() {
        return new JSONRPCRequest<String>("echo") {
            @Override
            protected String encodeParams() {
                return "{}";
            }

            @Override
            protected void decodeParams(String params) {
            }

            @Override
            public String decodeResult(JSONRPCResult result) {
                return result.getResultString();
            }
        };
    }

    @Test
    void aRequestWithNoAnswerTimesOut() throws Throwable {
        try (ServerSocket server = new ServerSocket(0)) {
            JSONRPCClient client = new JSONRPCClient("127.0.0.1", server.getLocalPort());
            client.connect(1000);
            // The accepted socket stays open but silent, so the 300 ms send deadline passes
            // unanswered.
            try (Socket silent = server.accept()) {
                assertThrows(TimeoutException.class, () -> request().send(client, 300));
            }
        }
    }

    @Test
    void aRefusedOrDroppedConnectionFailsAndTheNextConnectOpensANewOne() throws Throwable {
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
            JSONRPCClient client = new JSONRPCClient("127.0.0.1", port);
            client.connect(1000);
            Socket dropped = server.accept();
            // Reading once blocks until the request arrives; closing then drops the connection
            // with no reply.
            new Thread(() -> {
                try (dropped) {
                    dropped.getInputStream().read();
                } catch (IOException e) {
                    // closed either way
                }
            }).start();
            assertThrows(ConnectException.class, () -> request().send(client, 5000));
            client.connect(1000);
            // Accepting within one second proves the second connect dialed a fresh socket.
            server.setSoTimeout(1000);
            server.accept().close();
        }
        // After the server socket closes, the port refuses connections, so connect itself throws.
        assertThrows(ConnectException.class, () -> new JSONRPCClient("127.0.0.1", port).connect(1000));
    }
}
