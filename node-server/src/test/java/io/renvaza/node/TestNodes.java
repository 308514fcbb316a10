/*
 * Helpers that start a node server from generated settings files and run small node programs
 * against it. startServer writes the server settings and node groups, then starts a NodeServer.
 * TestLocalNode writes a settings file that points at that server and starts its own application.
 * Its callbacks turn what the library reports into strings on a queue, which await reads in order.
 */
package io.renvaza.node;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The node server on a free port, and a small node program as a library user writes it. */
final class TestNodes {
    /**
     * The one region that both the node settings and client() use to find the server.
     */
    static final String REGION = "local";

    private TestNodes() {
    }

    /** Waits until the condition holds. */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 200 ms apart, so about 20 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(200);
        }
        // Checked once more after the loop, so a condition that turns true during the last sleep
        // still passes.
        assertTrue(condition.getAsBoolean());
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is closed on return so a server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server with the shipped global.json and the given node groups, as after a restart when asked. */
    static NodeServer startServer(Path dir, int port, String nodeGroups) throws Throwable {
        // The server settings hold only the port, under serverConfig.
        Path settings = Files.writeString(dir.resolve("server.json"), "{\"serverConfig\":{\"port\":" + port + "}}");
        Path groups = Files.writeString(dir.resolve("node_group.json"), nodeGroups);
        NodeServer server = new NodeServer();
        // global.json is taken from one directory above the working directory; called twice with
        // the same directory, the second server starts over the registrations that the first one
        // saved.
        server.start(new String[] {"-c", settings.toString(), "-g", "../global.json", "-n", groups.toString()});
        return server;
    }

    /**
     * A node program named by its constructor argument, e.g. "gate-a", whose client talks to the
     * configured server.
     */
    static class TestNodeApplication extends NodeApplication<NodeApplication.Configuration, NodeClient> {
        private final String mName;

        TestNodeApplication(String name) {
            super(NodeApplication.Configuration.class);
            mName = name;
        }

        @Override
        public String getApplicationName() {
            return mName;
        }

        @Override
        protected NodeClient createNodeClient(String serverHost, int serverPort) {
            return new NodeClient(serverHost, serverPort);
        }
    }

    static class TestLocalNode extends LocalNode {
        final TestNodeApplication mApplication;
        /**
         * Callbacks add events here while the test thread polls, so a blocking queue carries them
         * between threads.
         */
        final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

        /** Starts a node program named {@code name} (it keeps {@code name.uuid}) whose node is of group {@code group}. */
        TestLocalNode(Path dir, int serverPort, String name, String group) throws Throwable {
            super(REGION, group);
            Path settings = Files.writeString(dir.resolve(name + ".json"),
                    "{\"node_servers\":[{\"region\":\"" + REGION + "\",\"host\":\"127.0.0.1\",\"port\":" + serverPort + "}]}");
            mApplication = new TestNodeApplication(name);
            mApplication.start(new String[] {"-c", settings.toString()});
        }

        NodeClient client() throws Throwable {
            return mApplication.getNodeClient(REGION).connect();
        }

        /**
         * Both tasks post to the main loop, which runs posts of the same time in post order, so
         * initialization starts before registration.
         */
        TestLocalNode register() throws InterruptedException {
            new InitializeNodeTask(mApplication, this).execute();
            new RegisterNodeTask(mApplication, this).execute();
            await("registered");
            return this;
        }

        @Override
        protected void onRegistered() {
            mEvents.add("registered");
        }

        @Override
        protected void onRequiredNodeFound(NodeInfo nodeInfo) {
            mEvents.add("found " + nodeInfo.getFullName());
        }

        @Override
        protected void onRequiredNodeLost(NodeInfo nodeInfo) {
            mEvents.add("lost " + nodeInfo.getFullName());
        }

        @Override
        protected void onRequiredNodesLoaded(String requiredNodeName, List<NodeInfo> nodeInfos) {
            // The LocalNode handling of the loaded list is kept before the event is added.
            super.onRequiredNodesLoaded(requiredNodeName, nodeInfos);
            mEvents.add("loaded " + requiredNodeName);
        }

        @Override
        protected void onRequiredNodesChanged(List<String> nodeNames) {
            // Each changed group is fetched again, which leads to the found and lost events.
            for (String nodeName : nodeNames) {
                new GetNodesTask(mApplication, this, nodeName).execute();
            }
        }

        @Override
        protected void onRequiredConfigEntriesLoaded(Map<String, String> configEntries) {
            // A TreeMap sorts by key, so the text is stable, e.g. "entries {greeting=hello}".
            mEvents.add("entries " + new TreeMap<>(configEntries));
        }

        @Override
        protected void onRequiredConfigEntriesChanged(List<String> names) {
            mEvents.add("changed " + names);
            // The changed names are re-read, and their load gives another entries event.
            new GetConfigEntriesTask<>(mApplication, this, names).execute();
        }

        /** Waits for an event, passing over the others. */
        void await(String event) throws InterruptedException {
            String e;
            // Each poll waits up to 10 s. Events that don't match are dropped for good, so a test
            // must await events in the order they come. The loop ends only when 10 s pass with no
            // event.
            while ((e = mEvents.poll(10, TimeUnit.SECONDS)) != null) {
                if (e.equals(event)) {
                    return;
                }
            }
            fail("No '" + event + "' came to " + mApplication.getApplicationName());
        }
    }
}
