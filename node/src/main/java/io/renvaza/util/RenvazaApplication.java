package io.renvaza.util;

import com.alibaba.fastjson.JSON;

import io.renvaza.os.Handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A program on the main loop: {@link #start} reads the command line and the settings
 * file named with {@code -c} into the configuration, validates it, then calls {@link #init}.
 */
public abstract class RenvazaApplication<Config extends RenvazaApplication.Configuration> {
	private static final Logger log = LoggerFactory.getLogger(RenvazaApplication.class);

	public static class Configuration {
		public void validate() {
		}
	}

	private final Class<Config> mConfigClass;
	private Config mConfiguration;
	private final Handler mHandler = new Handler();

	public RenvazaApplication(Class<Config> configClass) {
		mConfigClass = configClass;
		try {
			// Needs a no-argument constructor; a failure surfaces when the application is
			// constructed, not at start.
			mConfiguration = configClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + configClass.getName(), e);
		}
	}

	public final Config getConfiguration() {
		return mConfiguration;
	}

	public final Handler getHandler() {
		return mHandler;
	}

	public String getApplicationName() {
		return getClass().getSimpleName();
	}

	/** Starts the program with its command-line arguments; the main loop keeps it running. */
	public final void start(String[] args) throws Throwable {
		// Order matters: the file is loaded before validate, and init only runs on a validated
		// configuration.
		processCommandLine(new DefaultParser().parse(buildOptions(), args));
		mConfiguration.validate();
		init();
	}

	public void init() {
		log.info("Starting '{}'", getApplicationName());
	}

	protected Options buildOptions() {
		Options options = new Options();
		options.addOption(new Option("c", "config", true, "settings file"));
		return options;
	}

	protected void processCommandLine(CommandLine cmdLine) throws Throwable {
		// No default file is given, so without -c the configuration stays the freshly built
		// instance. With -c the parsed JSON replaces the whole object.
		loadConfiguration(cmdLine.getOptionValue('c'), null,
				(String content) -> mConfiguration = JSON.parseObject(content, mConfigClass));
	}

	/**
	 * Hands the content of {@code file}, or of {@code defaultFile} when none is named, to the consumer.
	 * A named file that can't be read stops the start; a missing default file is skipped.
	 */
	protected final void loadConfiguration(String file, String defaultFile, Consumer<String> consumer) {
		// A named file always wins over the default.
		String name = file != null ? file : defaultFile;
		if (name == null) {
			return;
		}
		Path path = Paths.get(name);
		// Only the default may be absent; a missing named file fails in readAllBytes and becomes
		// IllegalStateException.
		if (file == null && !Files.exists(path)) {
			log.info("No '{}' found, skipped", name);
			return;
		}
		try {
			// The content is always decoded as UTF-8.
			consumer.accept(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read '" + name + "'", e);
		}
	}
}
