/*
 * Renders a GPS debug page from the receiver's live position and from the latest position and area
 * events found on the shared blackboard. Each getPage call reads those items and puts the RMC and
 * GGA records into template slots 0 and 1. It fills the event slots 2 to 4 only when an event
 * object differs from the one seen on the previous call. The last-seen events are kept in fields
 * between calls, so event details appear on one rendering and stay blank afterwards until a new
 * event arrives.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPSPositionImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private static final Log log = LogFactory.getLog(GPSPositionImpl.class);
	private static final String BLACKBOARD_ITEM_CURRENT_POS = "currentPosition";

	// last received area
	private Area currentAreaEvent;
	private Area lastAreaEvent;
	// last received currentPositionEvent
	private CurrentPosition currentPositionEvent;
	// to recognize whether a new currentPositionEvent was fired
	private CurrentPosition lastPositionEvent = new CurrentPosition();
	
	private GPSService gpsService;
	private InfomanIO infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

	private String gpsPositionDebugTemplate;

	public GPSPositionImpl(Properties properties) throws Exception{
		super(properties);
		
		if (PlatformUtil.isTargetPlatform()) {
			gpsService = (GPSService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
		} else {
			log.warn("services only available on target plattform");
		}
		gpsPositionDebugTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/debug/gpsPositionDebug.xml"));
	}
	
	public String getPage() throws IOException {
		log.trace("getPage()");
		return fillGPSRecord();
	}

	protected String fillGPSRecord(){
		// Slots that are never set stay null when the template is filled.
		Object[] params = new Object[5];
		
		 try {	
			 currentPositionEvent = (CurrentPosition)Main.blackboard.get(BLACKBOARD_ITEM_CURRENT_POS);
			 currentAreaEvent = (Area)Main.blackboard.get("currentAreaObj");
			// When gpsService is unset, as off the target platform, this call fails and the catch
			// block fills the page with the exception instead.
			GPSPositionEvent currentPosition = gpsService.getGPSReceiver().getCurrentPosition();	

			if (currentPosition != null) {
				params[0] = (RMC)currentPosition.getNMEARecord("RMC");
				params[1] = (GGA)currentPosition.getNMEARecord("GGA");
			}

			if (currentPositionEvent != null) {
				 // event fired?
				if (!(currentPositionEvent.equals(lastPositionEvent))){
					params[2] = StringEscapeUtils.escapeXml(currentPositionEvent.getReason());
					params[3] = currentPositionEvent.getGeoEvent().getNMEARecord("RMC");
				}
				// This is stored even when unchanged, so the next call compares against this
				// event.
				lastPositionEvent = currentPositionEvent;
			}
			
			 // current area
			if (currentAreaEvent != null) {
				 // event fired?
				 if (!(currentAreaEvent.equals(lastAreaEvent))) {
					 params[4] = StringEscapeUtils.escapeXml(currentAreaEvent.getAreaName());
				 }
				 lastAreaEvent = currentAreaEvent;
			 }
		} catch (Exception ex) {
			log.error("runs during fillGPSRecordMarker into", ex);
			// Slots 0 and 1 are reused for the error; event slots set before the failure keep
			// their values.
			params[0] = ex.getMessage();
			params[1] = ex.getClass().getName();
		}

		return TemplateUtil.fillTemplate(gpsPositionDebugTemplate, params);
	}
}
