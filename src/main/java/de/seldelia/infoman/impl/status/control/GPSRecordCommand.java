/*
 * Handles console commands for the GPS receiver, chosen by the first parameter regardless of case:
 * read a record, set a record's interval, push a geo event built from the latest records onto the
 * event queue, switch geofencing, or dump the filter status. The GPS service is looked up from the
 * shared IO utility on the first call and kept in a field for later calls. Missing parameters and
 * unknown command words raise IllegalArgumentException.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays a NMEA record
 * 
 */
public class GPSRecordCommand implements CommandHandler {
	private final static Log log = LogFactory.getLog(GPSRecordCommand.gpsRecordCommandClass == null ? (GPSRecordCommand.gpsRecordCommandClass = loadClass("de.seldelia.infoman.impl.status.control.GPSRecordCommand"))
			: GPSRecordCommand.gpsRecordCommandClass);

	private GPSService gpsService;

	
	/**
	 * Expects at least the command word; "get" and "setGeofencing" need one more argument and
	 * "set" needs two more.
	 */
	public void execute(String[] parameters, PrintWriter printWriter) throws Exception {
		if (parameters == null)
			throw new IllegalArgumentException("parameters cannot be null");
		if (parameters.length < 1)
			throw new IllegalArgumentException("parameters must have a length of one or more");

		// Fetched lazily so that the service only has to be registered by the time the first
		// command runs.
		if (gpsService == null)
			gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
		
		if (parameters[0].equalsIgnoreCase("get")) {
			if (parameters.length < 2)
				throw new IllegalArgumentException("parameters must have a length of two or more");

			// parameters[1] is the record type; println writes the record's string form, or "null"
			// when there is none.
			NMEARecord nmeaRecord = gpsService.getGPSReceiver().getRecord(parameters[1]);
			printWriter.println(nmeaRecord);
		}
		else if (parameters[0].equalsIgnoreCase("set")) {
			if (parameters.length < 3)
				throw new IllegalArgumentException("parameters must have a length of three or more");

			// A non-numeric interval throws NumberFormatException; "set GGA 5" calls
			// setGPSRecord("GGA", 5).
			int interval = Integer.parseInt(parameters[2]);
			gpsService.getGPSReceiver().setGPSRecord(parameters[1], interval);
		}
		else if (parameters[0].equalsIgnoreCase("forceEvent")) {
			// The event carries the current RMC and GGA records, every configured unit id and the
			// current time, and takes its trusted flag from the RMC record.
			GPSPositionEvent gpsEvent = new GPSPositionEvent();

			RMC rmc = (RMC)gpsService.getGPSReceiver().getRecord("RMC");
			gpsEvent.addNMEARecord(rmc);
			gpsEvent.addNMEARecord(gpsService.getGPSReceiver().getRecord("GGA"));
			long[] unitIds = Main.getAllUnitIds(InfomanMain.getConfiguration());
			Properties event = WwtEventBuilder.getSharedInstance().createGeoEvent(unitIds, System.currentTimeMillis(), gpsEvent, rmc.isTrusted());
			event.setProperty ("x", "f");
			Main.eventQueue.add(event);
		}
		else if (parameters[0].equalsIgnoreCase("setGeofencing")) {
			if (parameters.length < 2)
				throw new IllegalArgumentException("parameters must have a length of two");

			boolean value = false;
			boolean org = gpsService.getGPSReceiver().isGeofencing();
			// Only "true", in any case, gives true; any other text such as "yes" or "1" switches
			// geofencing off.
			value = Boolean.valueOf(parameters[1]).booleanValue();
			gpsService.getGPSReceiver().setGeofencing(value);
		}
		else if (parameters[0].equalsIgnoreCase("dumpFilter")) {
			gpsService.getGPSReceiver().dumpFilterStatus();
		}
		
		else
			throw new IllegalArgumentException("unkown parameter value " + parameters[0]);

	}

	static Class gpsRecordCommandClass;
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static log
	 * field can use it.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
