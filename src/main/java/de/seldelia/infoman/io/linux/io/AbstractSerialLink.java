/*
 * Keeps a static registry of running serial links, keyed by each link's toString text. The static
 * start method calls the link's own start and registers the link only if that call returns
 * normally. The static stop methods remove the link by name and then stop it. Every registry
 * access goes through static synchronized methods, so all of them lock on the class. Subclasses
 * use executeUntilSuccessful to run a setup command with a bounded number of retries.
 */
package de.seldelia.infoman.io.linux.io;

import de.seldelia.infoman.io.linux.exec.ExecService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSerialLink implements SerialLink {
	protected static final String SERIAL_PORT_CONFIG_SCRIPT = "/sbin/serialportConfig.sh";
	/**
	 * Raw map from link name to SerialLink, shared by all subclasses and touched only under the
	 * class lock; starting a second link with the same name replaces the earlier entry.
	 */
	protected static final Map activeSerialLinks = new HashMap();
	protected final String serialPort;

	protected AbstractSerialLink(final String serialPort) {
		this.serialPort = serialPort;
	}

	/**
	 * @return names of all active links
	 */
	public static synchronized Set getAllLinkNames() {
		// Returns a copy, so callers can iterate it without holding the lock while links start or
		// stop.
		return new HashSet(activeSerialLinks.keySet());
	}

	public static synchronized void start(final SerialLink link) throws Exception {
		link.start();
		// Reached only if start did not throw, so a link that failed to start is never registered.
		activeSerialLinks.put(link.toString(), link);
	}

	public static synchronized void stop(final SerialLink link) throws Exception {
		// Finds the entry by toString, so a link's name must not change between start and stop.
		stop(link.toString());
	}

	public static synchronized SerialLink stop(final String linkName) throws Exception {
		// An unknown name makes remove return null, so the following stop call ends in a
		// NullPointerException.
		final SerialLink link = (SerialLink) activeSerialLinks.remove(linkName);
		link.stop();

		return link;
	}

	/**
	 * Executes the given arguments again and again and blocks until the command exits with code 0,
	 * at most <code>maxAttempts</code> times.
	 */
	protected void executeUntilSuccessful(final ExecService execService, final String[] arguments,
			final int maxAttempts) throws IOException, InterruptedException {
		int exitCode;
		int attempts = 0;

		// A do-while loop, so the command runs at least once even when maxAttempts is zero or
		// negative.
		do {
			final Process process = execService.execute(arguments);

			exitCode = process.waitFor();
		} while (exitCode != 0 && ++attempts < maxAttempts);
		if (exitCode != 0) {
			// Reached only when the last run failed; the message reports the first argument, the
			// last exit code and the limit.
			throw new IOException(arguments[0] + " exited with " + exitCode + " " + maxAttempts + " times");
		}
	}
}
