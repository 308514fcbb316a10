/*
 * Runs the node registry server: init loads global config entries, node group definitions and the
 * file of previously registered nodes, then starts a JSON-RPC server with one handler per request
 * type. The application holds the state the handlers share: sessions keyed by RPC session id, node
 * groups keyed by name, and a flat map of string config entries. Handlers change this state and
 * call the notify methods, which mark a name as changed on each session that required it, so later
 * pings can report it. Subclasses name the id database and table and may extend loading and the
 * handler list.
 */
package io.renvaza.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.renvaza.jsonrpc.JSONRPCMessageHandler;
import io.renvaza.jsonrpc.JSONRPCServer;
import io.renvaza.jsonrpc.JSONRPCServerSession;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.util.RenvazaApplication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeServerApplication<C extends NodeServerApplication.Configuration>
        extends RenvazaApplication<C> {
    private static final Logger log = LoggerFactory.getLogger(NodeServerApplication.class);

    public static class Configuration extends RenvazaApplication.Configuration{
        private ServerConfig mServerConfig = new ServerConfig();

        public final ServerConfig getServerConfig(){
            return mServerConfig;
        }

        public final void setServerConfig(ServerConfig serverConfig){
            mServerConfig = serverConfig;
        }

        public Configuration(){
            // Default listening port, used unless the ServerConfig is changed or replaced.
            mServerConfig.setPort(10111);
        }
    }

    protected static final String DEFAULT_GLOBAL_CONFIG_FILE = "global.json";
    protected static final String DEFAULT_NODE_GROUP_CONFIG_FILE = "node_group.json";
    protected static final String REGISTERED_NODES_FILE = "registered_nodes.json";

    private String mGlobalConfigFile;
    private String mNodeGroupConfigFile;
    /**
     * Entries are added on a connection's first request and removed by the session-closed listener
     * set in init.
     */
    private final Map<String, NodeSession> mSessions = new HashMap<>();
    /**
     * A TreeMap keeps groups in name order, so saveRegisteredNodes writes them sorted by group
     * name.
     */
    private final Map<String, NodeGroup> mNodeGroups = new TreeMap<>();
    private final Map<String, String> mConfigEntries = new HashMap<>();

    public NodeServerApplication(Class<C> configClass){
        super(configClass);
    }

    protected abstract String getNodeIdDbName();

    protected abstract String getNodeIdTableName();

    public final NodeSession getSession(JSONRPCServerSession rpcSession){
        // The first request of a connection creates its NodeSession; later requests get the same
        // object.
        return mSessions.computeIfAbsent(rpcSession.getSessionId(), k->new NodeSession(rpcSession));
    }

    public final NodeGroup getNodeGroup(String nodeName){
        // Groups are keyed by their configured name, so a node's name doubles as its group key.
        return mNodeGroups.get(nodeName);
    }

    public final Collection<NodeGroup> getAllNodeGroups(){
        return mNodeGroups.values();
    }

    protected final String getConfigEntry(String key){
        return mConfigEntries.get(key);
    }

    final void addEntry(String key, String value){
        mConfigEntries.put(key, value);
    }

    @Override
    protected Options buildOptions() {
        Options options = super.buildOptions();
        options.addOption(new Option("g", "global", true, "global configuration file"));
        options.addOption(new Option("n", "node", true, "node configuration file"));
        return options;
    }

    @Override
    protected void processCommandLine(CommandLine cmdLine) throws Throwable {
        super.processCommandLine(cmdLine);
        // Without the option the field stays null and is passed, with the default file name, to
        // loadConfiguration.
        if (cmdLine.hasOption("g")) {
            mGlobalConfigFile = cmdLine.getOptionValue('g');
        }
        if (cmdLine.hasOption("n")) {
            mNodeGroupConfigFile = cmdLine.getOptionValue('n');
        }
    }

    private void loadGlobalConfig(){
        loadConfiguration(mGlobalConfigFile, DEFAULT_GLOBAL_CONFIG_FILE,
                (String content)->{
                    // Each top-level key becomes one entry; getString turns a nested object into
                    // JSON text, which is how a database config can be stored here and parsed
                    // later.
                    JSONObject json = JSON.parseObject(content);
                    for (String key: json.keySet()){
                        mConfigEntries.put(key, json.getString(key));
                    }
                });
    }

    private void loadNodeConfig(){
        loadConfiguration(mNodeGroupConfigFile, DEFAULT_NODE_GROUP_CONFIG_FILE, (String content)->{
            JSONArray jsonArray = JSON.parseArray(content);
            for (int i=0; i<jsonArray.size(); ++i){
                // Each array element is turned back into JSON text and bound to NodeGroupConfig.
                NodeGroupConfig config = JSON.parseObject(jsonArray.getString(i), NodeGroupConfig.class);
                // A repeated group name or a max count below 1 aborts loading; two entries named
                // "gate" fail on the second.
                if (mNodeGroups.containsKey(config.getName())){
                    throw new IllegalStateException(String.format("Duplicated node config '%s' found", config.getName()));
                }
                if (config.getMaxCount() < 1){
                    throw new IllegalStateException(String.format("The 'max-count' of '%s' must be larger than 0", config.getName()));
                }
                mNodeGroups.put(config.getName(), new NodeGroup(config));
            }
        });
    }

    private void loadRegisteredNodes(){
        try {
            List<String> lines = Files.readAllLines(Paths.get(REGISTERED_NODES_FILE), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                // Lines are joined without separators; line breaks in JSON are only whitespace
                // between tokens, so the parse is unchanged.
                sb.append(line);
            }
            List<RegisteredNode> registeredNodes = JSON.parseArray(sb.toString(), RegisteredNode.class);
            for (RegisteredNode n: registeredNodes){
                NodeGroup group = mNodeGroups.get(n.name);
                // Records for a group that is no longer configured, or with an index at or above
                // its current max count, are skipped, so shrinking a group drops them.
                if (group == null){
                    continue;
                }
                if (n.index >= group.getMaxCount()){
                    continue;
                }
                group.add(new Node(n.name, n.uuid, n.index));
            }
        } catch (IOException e){
            // an unreadable or missing file means no nodes were registered yet
        } catch (Throwable e) {
            // Any other failure, such as malformed JSON or a repeated or negative index rejected
            // by NodeGroup.add, ends the process.
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Writes every node currently in every group, so a node removed from its group is gone from
     * the file after the next save; a write failure is only logged.
     */
    final void saveRegisteredNodes(){
        List<RegisteredNode> nodes = new ArrayList<>();
        for (NodeGroup group: mNodeGroups.values()){
            for (Node node: group){
                nodes.add(node.toRegisteredNode());
            }
        }
        String jsonStr = JSON.toJSONString(nodes, SerializerFeature.PrettyFormat);
        try {
            Files.write(Paths.get(REGISTERED_NODES_FILE), jsonStr.getBytes());
        } catch (Throwable e){
            log.error("Cannot write file {}", REGISTERED_NODES_FILE);
        }
    }

    @Override
    public final void init() {
        super.init();
        // Groups and entries are loaded before the server starts, so no handler runs against empty
        // maps.
        loadConfiguration();

        JSONRPCServer server = new JSONRPCServer(getConfiguration().getServerConfig());
        for (JSONRPCMessageHandler handler: getMessageHandlers()) {
            server.addMessageHandler(handler);
        }
        // Removing the NodeSession stops the notify methods from marking it; a Node that still
        // refers to it turns offline once its keep-alive window runs out.
        server.setSessionClosedListener(rpcSession -> mSessions.remove(rpcSession.getSessionId()));
        server.start();
    }

    protected void loadConfiguration() {
        loadGlobalConfig();
        loadNodeConfig();
        loadRegisteredNodes();
    }

    protected List<JSONRPCMessageHandler> getMessageHandlers() {
        List<JSONRPCMessageHandler> handlers = new ArrayList<>();
        handlers.add(new GenerateNodeIdHandler(this));
        handlers.add(new RegisterNodeHandler(this));
        handlers.add(new PingHandler(this));
        handlers.add(new RequireNodesHandler(this));
        handlers.add(new GetNodesHandler(this));
        handlers.add(new RequireConfigEntriesHandler(this));
        handlers.add(new GetConfigEntriesHandler(this));
        handlers.add(new PublishConfigEntryHandler(this));
        handlers.add(new UnregisterNodeHandler(this));
        return handlers;
    }

    /**
     * Returns the node only when group, index and stored address all match; any mismatch gives
     * null.
     */
    final Node getNode(String nodeName, int nodeIndex, String address){
        NodeGroup nodeGroup = mNodeGroups.get(nodeName);
        if (nodeGroup != null){
            Node node = nodeGroup.get(nodeIndex);
            if (node != null && node.getAddress().equals(address)){
                return node;
            }
        }
        return null;
    }

    void notifyNodeChanged(Node changedNode){
        for (NodeSession session: mSessions.values()){
            session.onNodeChanged(changedNode);
        }
    }

    void notifyConfigEntryChanged(String name){
        for (NodeSession session: mSessions.values()){
            session.onConfigEntryChanged(name);
        }
    }

    final List<NodeInfo> makeAliveNodeInfoList(NodeGroup nodeGroup, Set<Integer> nodeIndexes){
        List<NodeInfo> infos = new ArrayList<>();
        // An empty set means every alive node of the group; otherwise only the listed indexes,
        // skipping unknown or dead ones. With indexes {0, 5} and only node 0 alive, one NodeInfo
        // is returned.
        if (nodeIndexes.isEmpty()){
            for (Node n: nodeGroup){
                if (n.isAlive()) {
                    infos.add(n.toNodeInfo());
                }
            }
        } else {
            for (Integer index: nodeIndexes){
                Node n = nodeGroup.get(index);
                if (n != null && n.isAlive()) {
                    infos.add(n.toNodeInfo());
                }
            }
        }
        return infos;
    }
}
