/*
 * Starts background downloads of geofencing areas and tracks a single current update task in a
 * shared static field. updateGeoFencingAreas builds and initialises a new GeoFencingUpdateTask and
 * attaches a token read from the incoming event. It then compares the new task against
 * currentGeoFencingUpdateTask to decide whether to start it, replace the running task or drop it.
 * Because the method is static synchronized, concurrent callers make these decisions one at a
 * time.
 */
package de.seldelia.infoman.handler;

import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.impl.DefaultThreadGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>GeoFencingUpdateUtil class.</p>
 *
 */
public final class GeoFencingUpdateUtil {

	private static final Log log = LogFactory.getLog(GeoFencingUpdateUtil.class);

	/**
	 * The task most recently started; every new request is compared against it and its isFinished
	 * flag.
	 */
	private static GeoFencingUpdateTask currentGeoFencingUpdateTask;

	private GeoFencingUpdateUtil() {
	}

	/**
	 * <p>updateGeoFencing.</p>
	 *
	 * @param geoFencingHandler
	 *            a {@link de.seldelia.infoman.handler.GeoFencingHandler GeoFencingHandler}
	 * @param event
	 *            a {@link de.seldelia.eventbase.codec.ResponseDecoder ResponseDecoder}
	 */
	public static synchronized void updateGeoFencingAreas(GeoFencingHandler geoFencingHandler, ResponseDecoder event) {
		log.trace("updateGeoFencing()");

		// The task is created and initialised before the decision below, so it is built even when
		// it is later discarded.
		GeoFencingUpdateTask geoFencingUpdateTask = new GeoFencingUpdateTask();
		geoFencingUpdateTask.setGeoFencingHandler(geoFencingHandler);
		geoFencingUpdateTask.init(InfomanMain.getConfiguration());

		if (event != null) {
			addGeofUpdateToken(geoFencingUpdateTask, event);
		}

		// if task already active and same token, skip
		// a running task with a different token is canceled and the new request started
		if ((currentGeoFencingUpdateTask == null) || currentGeoFencingUpdateTask.isFinished()) {
			// start task
			startUpdateTask(geoFencingUpdateTask);
		} else if ((currentGeoFencingUpdateTask != null) && !currentGeoFencingUpdateTask.isFinished() && (geoFencingUpdateTask.getToken() != null)) {
			// A running task with a different token, for example "A" running and "B" arriving, is
			// flagged to cancel and "B" starts at once. A tokenless request while a task runs
			// matches no branch and is dropped.
			if (!geoFencingUpdateTask.getToken().equals(currentGeoFencingUpdateTask.getToken())) {
				currentGeoFencingUpdateTask.cancel();
				startUpdateTask(geoFencingUpdateTask);
			} else {
				log.trace("update with same token is still running, wait until finish");
			}
		}

		log.trace("updateGeoFencingAreas - end");
	}

	/**
	 * @param geofUpdateTask
	 * @param event a {@link de.seldelia.eventbase.codec.ResponseDecoder ResponseDecoder}
	 */
	protected static void addGeofUpdateToken(GeoFencingUpdateTask geofUpdateTask, ResponseDecoder event) {
		// Only a payload under this key sets a token; its bytes become a String in the platform
		// default charset.
		EventPayload payload = event.getPayload("GeofUpdate");
		if (payload != null) {
			geofUpdateTask.setToken(new String(payload.getPayload()));
		}
	}

	/**
	 * @param geoFencingUpdateTask
	 *            a {@link de.seldelia.infoman.handler.GeoFencingUpdateTask GeoFencingUpdateTask}
	 */
	protected static void startUpdateTask(GeoFencingUpdateTask geoFencingUpdateTask) {
		// This is recorded before the thread starts, so the next call already sees this task as
		// running.
		currentGeoFencingUpdateTask = geoFencingUpdateTask;

		String threadSuffix = geoFencingUpdateTask.getToken();
		if (threadSuffix == null) {
			threadSuffix = "[no token]";
		}

		Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), geoFencingUpdateTask, new StringBuffer().append("GeoFencingUpdate-").append(
				threadSuffix).toString());
		// A daemon thread, so a pending download does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

}
