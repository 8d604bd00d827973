package de.seldelia.infoman.scl.update;

import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.scl.controller.SCLThreadGroup;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * bietet die benötigten Methoden, um die Infoman Quellcodeliste basierend auf einem Aktualisierungsauftrag
 * herunterzuladen und zu installieren.
 * 
 *  
 * 
 */
public final class SCLUpdateUtil {

	private static final Log log = LogFactory.getLog(SCLUpdateUtil.class);

	private static SCLUpdateTask currentSCLUpdateTask;



	private SCLUpdateUtil() {
		super();
	}



	/**
	 * startet eine Aktualisierung der Infomanquellcodeliste
	 * 
	 * @param controller
	 *            {@link SCLController}, der verwendete Controller
	 * @param sclUpdate
	 *            {@link java.util.Properties}, Eigenschaften der Aktualisierung
	 * @throws java.lang.IllegalArgumentException
	 *             Wird geworfen, falls Parameter die Objektreferenzen controller, sclUpdate auf null gesetzt sind
	 *             oder der Aktualisierungsauftrag nicht unterstützt wird
	 */
	public static synchronized void updateSCL(SCLController controller, Properties sclUpdate) {
		log.trace("updateSCL()");

		if (controller == null || sclUpdate == null) {
			throw new IllegalArgumentException("parameters cannot be null");
		}

		// action vorhanden ?
		if (sclUpdate.getProperty("scl.action") == null) {
			throw new IllegalArgumentException("unkown scl update job. missing action");
		}

		// action OK?
		String action = sclUpdate.getProperty("scl.action");
		if (!action.equals("scl_update") && !action.equals("scl_clear")) {
			throw new IllegalArgumentException(new StringBuffer().append("unkown scl update job. action: ").append(
					action).toString());
		}

		// Aktualisierung anlegen
		SCLUpdateTask updateTask = new SCLUpdateTask();
		updateTask.setSCLController(controller);
		updateTask.setAction(sclUpdate.getProperty("scl.action"));
		updateTask.init();
		updateTask.setToken(sclUpdate.getProperty("token"));

		// Ist noch ein Update anhängig so soll dieses abgebrochen werden und
		// durch die neue Aktualisierung ersetzt werden
		if (currentSCLUpdateTask != null && !currentSCLUpdateTask.isFinished()) {
			if (updateTask.getToken() != null) {
				if (!updateTask.getToken().equals(currentSCLUpdateTask.getToken())) {
					currentSCLUpdateTask.cancel();
					startUpdateTask(updateTask);
				}
				else {
					log.trace("update with same token is still running, wait until finish");
				}
			}
		}
		// keine laufende Aktualisierung, neue direkt starten
		else {
			startUpdateTask(updateTask);
		}
		log.trace("updateSCL() - end");
	}



	/*
	 * Startet den Updatetask in einem Thread
	 */
	protected static void startUpdateTask(SCLUpdateTask updateTask) {
		currentSCLUpdateTask = updateTask;

		String nameSuffix = updateTask.getToken();
		if (nameSuffix == null) {
			nameSuffix = "[no token]";
		}

		Thread thread = new Thread(SCLThreadGroup.getSharedInstance(), updateTask, new StringBuffer().append(
				"SCLUpdate-").append(nameSuffix).toString());

		thread.setDaemon(true);
		thread.start();
	}
}
