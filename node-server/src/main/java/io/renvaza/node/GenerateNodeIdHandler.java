/*
 * Answers a node-id request by building a MySQL id generator from a database config held in the
 * application's config entries and taking the next id from it on a background task. The reply goes
 * back through the request's RPC session from the task's callbacks: the id as the result, or the
 * internal-error code if anything in the background step throws. The database entry and table
 * names come from the application subclass.
 */
package io.renvaza.node;

import io.renvaza.os.AsyncTask;
import io.renvaza.util.MySQLConfig;
import io.renvaza.util.MySQLIdGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateNodeIdHandler
        extends NodeRequestHandler<NodeServerApplication, GenerateNodeIdRequest> {
    private static final Logger log = LoggerFactory.getLogger(GenerateNodeIdHandler.class);

    public GenerateNodeIdHandler(NodeServerApplication app){
        super(app);
    }

    @Override
    public String getMessageType() {
        return GenerateNodeIdRequest.METHOD;
    }

    @Override
    public GenerateNodeIdRequest createMessage() {
        return new GenerateNodeIdRequest();
    }

    @Override
    protected void handleMessage(NodeSession session, GenerateNodeIdRequest request) {
        log.info("Generating node id for {}", session);
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... args) throws Throwable {
                // The entry named by getNodeIdDbName must hold JSON text, loaded from the global
                // config file or published at run time through addEntry.
                MySQLConfig config = MySQLConfig.parseJSON(mApplication.getConfigEntry(mApplication.getNodeIdDbName()));
                MySQLIdGenerator generator = new MySQLIdGenerator(config, mApplication.getNodeIdTableName());
                return generator.generateId();
            }

            @Override
            protected void onFinish(Long nodeId) {
                log.info("Generated node id [{}] for {}", nodeId, session);
                // The reply is sent only here or in onFailure, so the client waits until the
                // background step ends.
                session.getRpcSession().sendResult(request, nodeId);
            }

            protected void onFailure(Throwable cause) {
                log.warn("Failed to generate node id due to", cause);
                session.getRpcSession().sendError(request, GenerateNodeIdRequest.ERROR_INTERNAL);
            }
        }.execute();
    }
}
