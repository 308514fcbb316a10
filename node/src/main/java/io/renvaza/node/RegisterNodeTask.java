/*
 * Registers the local node with its region's node server. First it gives the node a stable UUID,
 * kept in a file named after the application plus ".uuid" and resolved against the working
 * directory. When that file is missing or empty, a random UUID is created and written to it. The
 * server call runs in the background; on the first successful registration the node adopts the
 * server-assigned index and address and is told through onRegistered. A bad name, a duplicate or
 * too many nodes end the process. Connection failures and timeouts rerun doExecute after 5000 ms,
 * and any other failure exits.
 */
package io.renvaza.node;

import io.renvaza.os.AsyncTask;
import io.renvaza.rpc.TimeoutException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterNodeTask extends NodeRequestTask<NodeApplication> {

    private static final Logger log = LoggerFactory.getLogger(RegisterNodeTask.class);

    public RegisterNodeTask(NodeApplication application, LocalNode localNode) {
        super(application, localNode);
    }

    @Override
    protected void doExecute() {
        log.info("Registering '{}'[{}] with port [{}]", mLocalNode.getName(), mLocalNode.getIndex(),
                mLocalNode.getPort());

        File uuidFile = new File(mApplication.getApplicationName() + ".uuid");
        Path uuidPath = Paths.get(uuidFile.getAbsolutePath());
        try {
            String uuid = null;
            if (Files.exists(uuidPath)) {
                List<String> lines = Files.readAllLines(uuidPath, StandardCharsets.UTF_8);
                // Only the first line is used. An existing but empty file leaves uuid null, so a
                // new UUID is generated and written.
                if (!lines.isEmpty()) {
                    uuid = lines.get(0);
                }
            }
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                Files.write(uuidPath, uuid.getBytes());
            }
            mLocalNode.setUUID(uuid);
        } catch (IOException ex) {
            // If the UUID file cannot be read or written, the task fails before any network call
            // is made.
            fail(ex);
            return;
        }

        new AsyncTask<Void, Void, NodeInfo>() {

            @Override
            protected NodeInfo doInBackground(Void... params) throws Throwable {
                NodeClient client = mApplication.getNodeClient(mLocalNode.getRegion());
                return client.connect().registerNode(mLocalNode);
            }

            @Override
            protected void onFinish(NodeInfo nodeInfo) {
                // The index stays negative until the first success. A later re-registration, such
                // as one posted by PingTask, therefore keeps the existing index and address and
                // does not call onRegistered again.
                if (mLocalNode.getIndex() < 0) {
                    // First registration
                    mLocalNode.setIndex(nodeInfo.getIndex());
                    mLocalNode.setAddress(nodeInfo.getAddress());
                    log.info("Registered as '{}'[{}] with port [{}]", mLocalNode.getName(), mLocalNode.getIndex(),
                            mLocalNode.getPort());
                    mLocalNode.onRegistered();
                }

                finish();
            }

            @Override
            protected void onFailure(Throwable cause) {
                if (cause instanceof InvalidNodeNameException) {
                    log.error("Invalid node name '{}' specified", mLocalNode.getName());
                    System.exit(-1);
                } else if (cause instanceof DuplicateNodeException) {
                    log.error("Duplicated '{}:{}' found", mLocalNode.getName(), mLocalNode.getIndex());
                    System.exit(-1);
                } else if (cause instanceof TooManyNodesException) {
                    log.error("Too many '{}' exist", mLocalNode.getName());
                    System.exit(-1);
                } else if (cause instanceof ConnectException || cause instanceof TimeoutException) {
                    // Each retry reruns doExecute in full, so the UUID file is read again and the
                    // registering log line is repeated.
                    mApplication.getHandler().postDelayed(() -> doExecute(), 5000);
                    log.warn("Failed to register '{}:{}' due to", mLocalNode.getName(), mLocalNode.getPort(), cause);
                } else {
                    log.error("Unhandled error", cause);
                    System.exit(-1);
                }
            }
        }.execute();
    }

}
