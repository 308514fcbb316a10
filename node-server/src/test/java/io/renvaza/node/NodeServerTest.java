/*
 * Runs a real node server and real node programs over TCP to check registration, node discovery,
 * config entries and node ids. Each test gets a fresh temporary directory and a fresh port. Saved
 * registrations and node uuid files live in the working directory, so they are removed before each
 * test. Events that the node callbacks queue are awaited through the helpers in TestNodes.
 */
package io.renvaza.node;

import static io.renvaza.node.TestNodes.eventually;
import static io.renvaza.node.TestNodes.freePort;
import static io.renvaza.node.TestNodes.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.renvaza.jsonrpc.JSONRPCError;
import io.renvaza.node.TestNodes.TestLocalNode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The node server and its library, used as a node program uses them. */
class NodeServerTest {
    /**
     * The gate group holds up to two nodes (indexes 0 and 1) and the game group holds one, so a
     * second game node finds its group full.
     */
    private static final String GROUPS = "[{\"name\":\"gate\",\"max_count\":2},{\"name\":\"game\",\"max_count\":1}]";

    @TempDir
    Path mDir;
    int mPort;

    @BeforeEach
    void removeRegistrations() throws Exception {
        // Removing the registrations file and every *.uuid file in the working directory keeps one
        // test's registrations from leaking into the next.
        Files.deleteIfExists(Paths.get(NodeServerApplication.REGISTERED_NODES_FILE));
        for (File file : new File(".").listFiles((dir, name) -> name.endsWith(".uuid"))) {
            Files.delete(file.toPath());
        }
        // The server of each test binds a port that was free a moment before, so servers left from
        // earlier tests do not answer.
        mPort = freePort();
    }

    private TestLocalNode node(String name, String group) throws Throwable {
        return new TestLocalNode(mDir, mPort, name, group);
    }

    @Test
    void startStopsOnABadNodeGroupFile() {
        // A max_count of 0 and a group named twice must each stop start with IllegalStateException
        // and the exact messages below.
        Throwable e = assertThrows(IllegalStateException.class,
                () -> startServer(mDir, mPort, "[{\"name\":\"gate\",\"max_count\":0}]"));
        assertEquals("The 'max-count' of 'gate' must be larger than 0", e.getMessage());
        e = assertThrows(IllegalStateException.class,
                () -> startServer(mDir, mPort, "[{\"name\":\"gate\",\"max_count\":1},{\"name\":\"gate\",\"max_count\":2}]"));
        assertEquals("Duplicated node config 'gate' found", e.getMessage());
    }

    @Test
    void aNodeTheServerKnowsButNoLongerSeesAliveReRegistersOnPing() throws Throwable {
        // As after a server restart: the server knows the node from its file, the node keeps its index.
        Files.writeString(Paths.get("gate-k.uuid"), "uuid-k");
        // The saved entry gives gate index 1 to uuid-k, the same uuid written to gate-k.uuid, so
        // the server starts already knowing the node.
        Files.writeString(Paths.get(NodeServerApplication.REGISTERED_NODES_FILE),
                "[{\"name\":\"gate\",\"uuid\":\"uuid-k\",\"index\":1}]");
        NodeServer server = startServer(mDir, mPort, GROUPS);
        TestLocalNode node = node("gate-k", "gate");
        // Only the initialize task runs, with the saved index; no register request is sent, so the
        // node must become alive through its ping.
        node.setIndex(1);
        new InitializeNodeTask(node.mApplication, node).execute();
        eventually(() -> server.getNodeGroup("gate").get(1).isAlive());
        // The test expects the ping id to be 1.
        assertEquals(1, node.getPingId());
    }

    @Test
    void registerKeepsTheUuidAndARestartedServerGivesItsIndexBack() throws Throwable {
        startServer(mDir, mPort, GROUPS);
        TestLocalNode first = node("gate-a", "gate").register();
        TestLocalNode second = node("gate-b", "gate").register();
        assertEquals(0, first.getIndex());
        assertEquals(1, second.getIndex());
        assertEquals(second.getUUID(), Files.readString(Paths.get("gate-b.uuid")));

        // A second server on a new port reads the registrations file that the first one wrote, so
        // gate-b, with its kept uuid, gets index 1 back.
        mPort = freePort();
        startServer(mDir, mPort, GROUPS);
        assertEquals(1, node("gate-b", "gate").register().getIndex());
    }

    @Test
    void registerRefusesNoUuidAWrongIndexAFullGroupAndAnUnknownGroup() throws Throwable {
        startServer(mDir, mPort, GROUPS);
        TestLocalNode registered = node("game-a", "game").register();
        TestLocalNode node = node("game-b", "game");
        NodeClient client = node.client();
        // Without a uuid, the register request is answered with error code -2.
        assertEquals(-2, assertThrows(JSONRPCError.class, () -> client.registerNode(node)).getCode());
        node.setUUID("uuid-b");
        // With a uuid, the one-node game group is already taken by game-a.
        assertThrows(TooManyNodesException.class, () -> client.registerNode(node));
        node.setUUID(registered.getUUID());
        node.setIndex(1);
        // The registered node's uuid asked with index 1 instead of its index 0 is refused as a bad
        // index.
        assertThrows(InvalidNodeIndexException.class, () -> client.registerNode(node));
        TestLocalNode unknown = node("nope-a", "nope");
        unknown.setUUID("uuid-n");
        assertThrows(InvalidNodeNameException.class, () -> unknown.client().registerNode(unknown));
    }

    @Test
    void aNodeFindsTheNodesOfTheGroupItRequires() throws Throwable {
        startServer(mDir, mPort, GROUPS);
        TestLocalNode gate = node("gate-r", "gate").register();
        // The game group is loaded while it is still empty; registering game-r afterwards must
        // lead to the "found game[0]" event.
        new RequireNodesTask(gate.mApplication, gate, "game").execute();
        gate.await("loaded game");
        node("game-r", "game").register();
        gate.await("found game[0]");
        assertThrows(InvalidNodeNameException.class, () -> gate.client().requireNodes("nope"));
    }

    @Test
    void anUnregisteredNodeIsForgottenAndLostByTheNodesThatRequireItsGroup() throws Throwable {
        startServer(mDir, mPort, GROUPS);
        TestLocalNode game = node("game-u", "game").register();
        TestLocalNode gate = node("gate-u", "gate").register();
        new RequireNodesTask(gate.mApplication, gate, "game").execute();
        gate.await("found game[0]");
        // The gate session has no game node, so the handler answers error -1, which the client
        // throws as JSONRPCError.
        assertThrows(JSONRPCError.class, () -> gate.client().unregisterNode("game"));
        game.client().unregisterNode("game");
        gate.await("lost game[0]");
        // The unregister handler saves the registrations after removing the node, so the file no
        // longer holds game-u's uuid.
        assertFalse(Files.readString(Paths.get(NodeServerApplication.REGISTERED_NODES_FILE)).contains(game.getUUID()));
    }

    @Test
    void requiredConfigEntriesAreLoadedAndAPublishedValueIsReported() throws Throwable {
        NodeServer server = startServer(mDir, mPort, GROUPS);
        TestLocalNode node = node("gate-c", "gate").register();
        new RequireConfigEntriesTask(node.mApplication, node, names -> names.add("greeting")).execute();
        // The value hello comes from the shipped global.json that startServer passes to the
        // server.
        node.await("entries {greeting=hello}");
        // A bare client publishes through its own connection, which is a second session on the
        // server.
        NodeClient publisher = new NodeClient("127.0.0.1", mPort).connect();
        publisher.publishEntry("greeting", "hi");
        publisher.close();
        // The change notice lists the name, and the node re-reads it, which gives the second
        // entries event.
        node.await("changed [greeting]");
        node.await("entries {greeting=hi}");
        // No event for 5 s means the publish brought no second notice.
        assertNull(node.mEvents.poll(5, TimeUnit.SECONDS), "a publish is reported once");
        // The private session map is read by reflection; after the publisher closes, only the
        // node's session is left, a count of 1.
        Field sessions = NodeServerApplication.class.getDeclaredField("mSessions");
        sessions.setAccessible(true);
        assertEquals(1, ((Map<?, ?>) sessions.get(server)).size(), "the publisher's closed session is dropped");
    }

    @Test
    void generateNodeIdGivesANewIdEachTime() throws Throwable {
        startServer(mDir, mPort, GROUPS);
        TestLocalNode node = node("gate-g", "gate");
        new GenerateNodeIdTask(node.mApplication, node).execute();
        eventually(() -> node.getId() > 0);
        long first = node.getId();
        new GenerateNodeIdTask(node.mApplication, node).execute();
        eventually(() -> node.getId() != first);
        // Each task must give a larger id than the one before, not just a different one.
        assertTrue(node.getId() > first);
    }
}
