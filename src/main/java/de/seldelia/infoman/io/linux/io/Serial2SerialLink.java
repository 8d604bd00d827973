package de.seldelia.infoman.io.linux.io;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Serial2SerialLink extends AbstractSerialLink {
	private final static Log log = LogFactory.getLog(Serial2SerialLink.class);
	private static final String LINK_STD_OUT_SCRIPT = "/sbin/linkStdOut.sh";
	private final String port2;
	private Process port1to2;
	private Process port2to1;

	/**
	 * Creates a Link for the given ports
	 */
	public Serial2SerialLink(final String port1, final String port2) {
		super(port1);
		this.port2 = port2;
	}

	/**
	 * Warning: uses killall -KILL on the running link processes
	 */
	public static void prepareModemUpdate() throws Exception {
		final ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
				"infoman.service.exec");

		execService.executeResponse(new String[] { "killall", "-KILL", "pppd" });

		// kill the cat processes that link the ports
		execService.executeResponse(new String[] { "killall", "-KILL", "cat" });

		// stop the cmux service and give it time to shut down
		execService.executeResponse(new String[] { "msvc", "-d", "services/cmux" });
		Thread.sleep(5000l);

		// unload the mux driver
		execService.executeResponse(new String[] { "rmmod", "telit_mux" });
	}

	public void start() throws Exception {
		final ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
				"infoman.service.exec");

		super.executeUntilSuccessful(execService, new String[] { SERIAL_PORT_CONFIG_SCRIPT,
				serialPort }, 4);
		super.executeUntilSuccessful(execService, new String[] { SERIAL_PORT_CONFIG_SCRIPT, port2 }, 4);

		port1to2 = execService.execute(new String[] { LINK_STD_OUT_SCRIPT, serialPort, port2 });
		port2to1 = execService.execute(new String[] { LINK_STD_OUT_SCRIPT, port2, serialPort });
	}

	public void stop() {
		this.port1to2.destroy();
		this.port2to1.destroy();

		try {
			ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
					"infoman.service.exec");

			execService.executeBlocking(new String[] { "killall", "-KILL", "cat" });
		} catch (Exception ex) {
			log.error("runs into", ex);
		}
	}

	/**
	 * @return String representation of this serial Port Link
	 */
	public String toString() {
		return new StringBuffer().append(serialPort).append("-").append(port2).toString();
	}
}
