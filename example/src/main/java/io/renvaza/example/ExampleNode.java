/*
 * Runs either a one-shot publisher of a single config entry or a long-running node of a group.
 * processCommandLine fills the fields that init and the inner node's callbacks later read, so it
 * has to run before init. In node mode, init starts initialize and register tasks and installs a
 * shutdown hook that unregisters the group. After registration, the inner node starts tasks for
 * required nodes, config entries and an id, then answers change callbacks by fetching the nodes or
 * entries named.
 */
package io.renvaza.example;

import io.renvaza.node.GenerateNodeIdTask;
import io.renvaza.node.GetConfigEntriesTask;
import io.renvaza.node.GetNodesTask;
import io.renvaza.node.InitializeNodeTask;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeApplication;
import io.renvaza.node.NodeClient;
import io.renvaza.node.RegisterNodeTask;
import io.renvaza.node.RequireConfigEntriesTask;
import io.renvaza.node.RequireNodesTask;
import io.renvaza.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small node program: {@code -c node.json -g <group> [-r <required group>] [-e <entry,...>]} runs a node of
 * that group until Ctrl-C, which unregisters it; {@code -c node.json -p <name>=<value>} publishes a config entry.
 */
public class ExampleNode extends NodeApplication<NodeApplication.Configuration, NodeClient> {
	private static final Logger log = LoggerFactory.getLogger(ExampleNode.class);

	private String mGroup;
	private String mRequiredGroup;
	private final List<String> mRequiredEntries = new ArrayList<>();
	private String mPublishedEntry;

	public ExampleNode() {
		super(NodeApplication.Configuration.class);
	}

	@Override
	protected NodeClient createNodeClient(String serverHost, int serverPort) {
		return new NodeClient(serverHost, serverPort);
	}

	@Override
	protected Options buildOptions() {
		Options options = super.buildOptions();
		options.addOption(new Option("g", "group", true, "the group of this node"));
		options.addOption(new Option("r", "require", true, "a group whose nodes this node requires"));
		options.addOption(new Option("e", "entries", true, "the config entries this node requires, comma-separated"));
		options.addOption(new Option("p", "publish", true, "publishes a config entry: name=value"));
		return options;
	}

	@Override
	protected void processCommandLine(CommandLine cmdLine) throws Throwable {
		super.processCommandLine(cmdLine);
		mGroup = cmdLine.getOptionValue('g');
		mRequiredGroup = cmdLine.getOptionValue('r');
		if (cmdLine.hasOption('e')) {
			// The split drops trailing empty names, so "a,b," gives a and b, while "a,,b" keeps an
			// empty name between them.
			mRequiredEntries.addAll(Arrays.asList(cmdLine.getOptionValue('e').split(",")));
		}
		mPublishedEntry = cmdLine.getOptionValue('p');
		// At least one mode must be given; if both -g and -p are set, init takes the publish path
		// and the group is ignored.
		if (mGroup == null && mPublishedEntry == null) {
			throw new IllegalArgumentException("Give the node's group with -g, or an entry to publish with -p");
		}
	}

	@Override
	public void init() {
		super.init();
		// Both modes use the region of the first configured node server.
		String region = getConfiguration().node_servers.get(0).region;
		NodeClient client = getNodeClient(region);
		if (mPublishedEntry != null) {
			// The limit of 2 keeps later '=' in the value, so "k=a=b" publishes k with "a=b"; "k"
			// alone has length 1 and publishes k with "".
			String[] entry = mPublishedEntry.split("=", 2);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) throws Throwable {
					client.connect().publishEntry(entry[0], entry.length > 1 ? entry[1] : "");
					return null;
				}

				@Override
				protected void onFinish(Void result) {
					log.info("Published '{}'", mPublishedEntry);
					System.exit(0);
				}

				@Override
				protected void onFailure(Throwable cause) {
					log.error("Cannot publish '{}'", mPublishedEntry, cause);
					System.exit(-1);
				}
			}.execute();
			// Returning here means a publisher never creates or registers a node.
			return;
		}

		ExampleLocalNode node = new ExampleLocalNode(region, mGroup);
		new InitializeNodeTask(this, node).execute();
		new RegisterNodeTask(this, node).execute();
		// The hook unregisters by group name on Ctrl-C or any exit; errors are only logged because
		// the process is already ending.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				client.connect().unregisterNode(mGroup);
				log.info("Unregistered '{}'[{}]", mGroup, node.getIndex());
			} catch (Throwable e) {
				log.warn("Cannot unregister '{}'", mGroup, e);
			}
		}));
	}

	private class ExampleLocalNode extends LocalNode {
		ExampleLocalNode(String region, String name) {
			super(region, name);
		}

		@Override
		protected void onRegistered() {
			// The require tasks start only after registration, and only for the options that were
			// given.
			if (mRequiredGroup != null) {
				new RequireNodesTask(ExampleNode.this, this, mRequiredGroup).execute();
			}
			if (!mRequiredEntries.isEmpty()) {
				new RequireConfigEntriesTask(ExampleNode.this, this, names -> names.addAll(mRequiredEntries)).execute();
			}
			new GenerateNodeIdTask(ExampleNode.this, this).execute();
			logIdOnceGenerated();
		}

		/**
		 * An id of 0 counts as not yet generated, so this re-posts itself every 200 ms until the
		 * id is nonzero, with no limit.
		 */
		private void logIdOnceGenerated() {
			if (getId() == 0) {
				getHandler().postDelayed(this::logIdOnceGenerated, 200);
				return;
			}
			log.info("Generated id {}", getId());
		}

		@Override
		protected void onRequiredNodesChanged(List<String> nodeNames) {
			// Starts one fetch task per changed group name.
			for (String nodeName : nodeNames) {
				new GetNodesTask(ExampleNode.this, this, nodeName).execute();
			}
		}

		@Override
		protected void onRequiredConfigEntriesLoaded(Map<String, String> configEntries) {
			log.info("Config entries {}", configEntries);
		}

		@Override
		protected void onRequiredConfigEntriesChanged(List<String> names) {
			// Fetches only the entry names reported as changed.
			new GetConfigEntriesTask<>(ExampleNode.this, this, names).execute();
		}
	}

	public static void main(String[] args) {
		try {
			// Any failure while parsing arguments or starting is printed to stderr and ends the
			// process with -1.
			new ExampleNode().start(args);
		} catch (Throwable e) {
			System.err.println("Cannot start the node: " + e);
			System.exit(-1);
		}
	}
}
