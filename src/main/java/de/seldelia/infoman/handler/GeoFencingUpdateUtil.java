package de.seldelia.infoman.handler;

import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.impl.DefaultThreadGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to handle GeoFencing update events. This util is responsible to ensure that the GeoFencing update runs only with
 * the newest token and ignores older ones.
 */
public final class GeoFencingUpdateUtil {

	/** logger */
	private static final Log log = LogFactory.getLog(GeoFencingUpdateUtil.class);

	/**
	 * Reference on the current running task.
	 */
	private static GeoFencingUpdateTask currentGeoFencingUpdateTask;

	/**
	 * Utility class can't be instantiated.
	 */
	private GeoFencingUpdateUtil() {
	}

	/**
	 * Perform GeoFencing update.
	 * 
	 * @param geoFencingHandler handler to update
	 * @param payload message payload from server
	 */
	public static synchronized void updateGeoFencingAreas(GeoFencingHandler geoFencingHandler, ResponseDecoder payload) {
		log.trace("updateGeoFencing()"); //$NON-NLS-1$

		/*
		 * Create a new GeoFencing update task instance on every call.
		 */
		GeoFencingUpdateTask geoFencingUpdateTask = new GeoFencingUpdateTask();
		geoFencingUpdateTask.setGeoFencingHandler(geoFencingHandler);
		geoFencingUpdateTask.init(InfomanMain.getConfiguration());
		if (payload != null) {
			/*
			 * Use the token, if available. Otherwise this field is null.
			 */
			addGeofUpdateToken(geoFencingUpdateTask, payload);
		}

		if (currentGeoFencingUpdateTask == null || currentGeoFencingUpdateTask.isFinished()) { // at first call
			startUpdateTask(geoFencingUpdateTask);
		} else if (geoFencingUpdateTask.getToken() != null) { // don't try to cancel the task without token
			if (!geoFencingUpdateTask.getToken().equals(currentGeoFencingUpdateTask.getToken())) { // if same token, than the same
																						// update as before
				// cancel the current task
				currentGeoFencingUpdateTask.cancel();
				startUpdateTask(geoFencingUpdateTask);
			} else {
				log.trace("update with same token is still running, wait until finish"); //$NON-NLS-1$
			}
		}

		log.trace("updateGeoFencingAreas - end"); //$NON-NLS-1$
	}

	/**
	 * Tries to read the token from the payload.
	 */
	protected static void addGeofUpdateToken(GeoFencingUpdateTask geofUpdateTask, ResponseDecoder payload) {
		EventPayload ep = payload.getPayload("GeofUpdate");
		if (ep != null) {
			geofUpdateTask.setToken(new String(ep.getPayload()));
		}
	}

	/**
	 * Start and save update task.
	 * 
	 * @param geofUpdateTask update task
	 */
	protected static void startUpdateTask(GeoFencingUpdateTask geofUpdateTask) {
		currentGeoFencingUpdateTask = geofUpdateTask;
		String token = geofUpdateTask.getToken();
		if (token == null) {
			token = "[no token]"; //$NON-NLS-1$
		}
		Thread t = new Thread(DefaultThreadGroup.getSharedInstance(), geofUpdateTask, "GeoFencingUpdate-" + token); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
	}

}
