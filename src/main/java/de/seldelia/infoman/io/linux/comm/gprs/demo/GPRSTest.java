/*
 * Runs one timed GPRS session from the command line: it gets the PPP communication service,
 * configures it from the default GPRS settings overlaid with a local gprs.properties file,
 * connects, waits ten seconds, then disconnects. Each phase is bracketed by start() and stop() so
 * its duration in milliseconds is logged.
 */
package de.seldelia.infoman.io.linux.comm.gprs.demo;

import de.seldelia.infoman.io.InfomanCommunication;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSSettingsFactory;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPRSTest {

	private static final Log log = LogFactory.getLog(GPRSTest.class);

	public static void main(String[] args) throws Exception {
		InfomanCommunication connection = startGPRSConnection();
		Thread.sleep(10000);
		stopGPRSConnection(connection);
	}


	protected static Date start() {
		return new Date();
	}

	protected static InfomanCommunication startGPRSConnection() {
		log.info("startGPRSConnection()");
		InfomanCommunication connection = null;
		try {
			Date createServiceTime = start();
			connection = (InfomanCommunication) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.ppp");
			stop(createServiceTime, "create service");

			Date configureTime = start();
			Properties properties = ConfigParserUtil.loadConfiguration(GPRSSettingsFactory.getDefaultSettings());
			FileInputStream in = new FileInputStream("gprs.properties");
			// Keys in gprs.properties replace same-named default keys, because Properties.load
			// overwrites existing entries.
			properties.load(in);
			InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power", properties);
			connection.configureConnection(properties);
			stop(configureTime, "configure");

			Date connectTime = start();
			connection.connect();
			stop(connectTime, "connect");
		} catch (Exception ex) {
			log.error("runs during startGPRSConnection() into", ex);
		}
		log.info("startGPRSConnection() end");
		return connection;
	}

	protected static void stop(Date start, String msg) {
		// For example, a start taken 250 ms earlier logs "connect duration 250 ms".
		long duration = System.currentTimeMillis() - start.getTime();
		if (log.isInfoEnabled()) {
			log.info(msg + " duration "+duration +" ms");
		}
	}

	protected static void stopGPRSConnection(InfomanCommunication connection) {
		log.info("stopGPRSConnection()");
		try {
			Date start = start();
			// A null connection throws NullPointerException here, which the catch below logs.
			connection.disconnect();
			stop(start, "disconnect");
		} catch (Exception ex) {
			log.error("runs during stopGPRSConnection() into", ex);
		}
		log.info("stopGPRSConnection() end");
	}
}
