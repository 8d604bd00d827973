/*
 * Connects a serial port to a TCP host and port by running shell scripts through the shared exec
 * service. start first runs the serial port config script, allowing up to four attempts, and then
 * launches the link script without waiting for it. It keeps that Process so that stop can destroy
 * it. stop also force-kills every process named link2tcp.sh or nc on the machine and logs any
 * error it hits. toString gives the name that AbstractSerialLink uses as the registry key.
 */
package de.seldelia.infoman.io.linux.io;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a link between serial port and tcp socket
 */
public class Serial2TCPLink extends AbstractSerialLink {
	private final static Log log = LogFactory.getLog(Serial2TCPLink.class);
	private static final String LINK_2_TCP_SCRIPT = "/sbin/link2tcp.sh";
	final String host;
	final int port;
	/**
	 * Set only by start and never cleared.
	 */
	Process linkProcess;

	/**
	 * Creates a Link between the given serial port and host:port
	 */
	public Serial2TCPLink(final String serialPort, final String host, final int port) {
		super(serialPort);
		this.host = host;
		this.port = port;
	}

	public void start() throws Exception {
		final ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
				"infoman.service.exec");

		super.executeUntilSuccessful(execService, new String[] { SERIAL_PORT_CONFIG_SCRIPT,
				serialPort }, 4);

		// Not waited on; the script keeps running until stop destroys it.
		linkProcess = execService.execute(new String[] { LINK_2_TCP_SCRIPT, serialPort, host,
				Integer.toString(port) });
	}

	public void stop() {
		// stop assumes start has run, because linkProcess is null until then.
		this.linkProcess.destroy();

		try {
			ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
					"infoman.service.exec");

			// killall matches by process name, so it also hits link2tcp.sh and nc processes that
			// belong to other links.
			execService.executeBlocking(new String[] { "killall", "-KILL", "link2tcp.sh" });
			execService.executeBlocking(new String[] { "killall", "-KILL", "nc" });
		} catch (Exception ex) {
			log.error("runs into", ex);
		}
	}

	/**
	 * @return String representation of this serial Port Link
	 */
	public String toString() {
		// For example, port ttyS0, host localhost and port 5000 give "ttyS0-localhost:5000".
		return new StringBuffer().append(serialPort).append("-").append(host).append(":").append(port)
				.toString();
	}
}
