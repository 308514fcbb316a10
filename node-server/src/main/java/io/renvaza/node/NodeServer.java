package io.renvaza.node;

/**
 * The node server program: {@code java -jar node-server.jar [-c settings.json] -g global.json -n node_group.json}.
 * Node ids come from the table {@value #NODE_ID_TABLE} of the database in the config entry {@value #NODE_ID_DB}.
 */
public class NodeServer extends NodeServerApplication<NodeServerApplication.Configuration> {
    /**
     * Names the config entry whose JSON value MySQLConfig parses for node id generation.
     */
    static final String NODE_ID_DB = "node_id_db";
    static final String NODE_ID_TABLE = "node_id";

    public NodeServer() {
        super(NodeServerApplication.Configuration.class);
    }

    @Override
    protected String getNodeIdDbName() {
        return NODE_ID_DB;
    }

    @Override
    protected String getNodeIdTableName() {
        return NODE_ID_TABLE;
    }

    public static void main(String[] args) {
        try {
            new NodeServer().start(args);
        } catch (Throwable e) {
            // Any startup failure, such as a bad node group file, prints only the message and
            // exits with -1.
            System.err.println("Cannot start the node server: " + e.getMessage());
            System.exit(-1);
        }
    }
}
