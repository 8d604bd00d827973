package de.seldelia.infoman.impl.io.ibutton;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.application.monitor.DeviceMonitor;
import com.dalsemi.onewire.application.monitor.DeviceMonitorEvent;
import com.dalsemi.onewire.application.monitor.DeviceMonitorEventListener;
import com.dalsemi.onewire.application.monitor.DeviceMonitorException;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.impl.DefaultThreadGroup;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the used blackboard keys related to iButton and implements {@link DeviceMonitorEventListener}.
 */
public class IButtonHandler implements DeviceMonitorEventListener {
	
	private static final Log log = LogFactory.getLog(IButtonHandler.class);
	private static final String ENABLED_KEY 	= "io.ibutton";
	private static final String DEVICE_KEY 	= "io.ibutton.device";
	private static final String ADAPTER_KEY 	= "io.ibutton.adapter";
	
	private static final String ARRIVAL_EVT_KEY 	= "io.ibutton.arrivalEvt";
	private static final String DEPARTURE_EVT_KEY   = "io.ibutton.departureEvt";
	private static final String ERROR_EVT_KEY	 = "io.ibutton.errorEvt";
	
	//default values
	private static final String ENABLED_DEFAULT   = "false";
	private static final String DEVICE_DEFAULT 	  = "sio0";
	private static final String ADAPTER_DEFAULT   = "DS9097U";
	private static final String ARRIVAL_DEFAULT   = "ibuttonArrival";
	private static final String DEPARTURE_DEFAULT = "ibuttonDeparture";
	private static final String ERROR_DEFAULT 	  = "ibuttonError";
	
	private DSPortAdapter adapter;
	private DeviceMonitor dm;
	private Properties properties;
	
	private String arrivalKey;
	private String departureKey;
	private String errorKey;
	private Thread deviceMonitorThread;
	
	/**
	 * Implements {@link DeviceMonitorEventListener#deviceArrival(DeviceMonitorEvent)}.
	 * @see DeviceMonitorEventListener#deviceArrival(DeviceMonitorEvent)
	 */
	public void deviceArrival(DeviceMonitorEvent devt) {
		for (int i = 0; i < devt.getDeviceCount(); i++) {
			if (log.isDebugEnabled()) log.debug("ADD: " + devt.getAddressAsStringAt(i));
		}
		// Each address is posted on its own under the same arrival key, so an event with three
		// devices gives three blackboard updates, in event order.
		for (int i = 0; i < devt.getDeviceCount(); i++) Main.blackboard.putForceNotify(arrivalKey, devt.getAddressAsStringAt(i));
	}

	/**
	 * Implements {@link DeviceMonitorEventListener#deviceDeparture(DeviceMonitorEvent)}.
	 * @see DeviceMonitorEventListener#deviceDeparture(DeviceMonitorEvent)
	 */
	public void deviceDeparture(DeviceMonitorEvent devt) {
		for (int i = 0; i < devt.getDeviceCount(); i++) {
			if (log.isDebugEnabled()) log.debug("REMOVE: " + devt.getAddressAsStringAt(i));
		}
		for (int i = 0; i < devt.getDeviceCount(); i++) Main.blackboard.putForceNotify(departureKey, devt.getAddressAsStringAt(i));
	}

	/**
	 * Gets a deviceMonitor instance.
	 * @returns a {@link DeviceMonitor} instance
	 */
	public DeviceMonitor getDeviceMonitor() {
		return dm;
	}
	
	/**
	 * Returns the properties relates to iButton.
	 * @returns a {@link Properties} instance
	 */
	public Properties getProperties() {
		return this.properties;
	}
	
	/**
	 * Checks whether iButton is enabled or not. <br />
	 * <strong>Note:</strong>By default this feature is disabled.
	 * @param properties instance
	 * @return 'true' if iButton is enabled. Otherwise 'false'.
	 */
	public static boolean isEnabled(Properties properties) {
		// Only the exact string "true" enables iButton. "TRUE", " true" or a missing key leave it
		// disabled, and null properties give false.
		return properties!=null && properties.getProperty(ENABLED_KEY, IButtonHandler.ENABLED_DEFAULT).equals("true");
	}
	
	/**
	 * Initializes the iButton function.
	 * @throws OneWireException if errors would occur during adapter initialization
	 */
	public void init() throws OneWireException {
		// init() needs setProperties() first. The listener keys below are null until this method
		// runs, so callbacks before then would post under a null key.
		if (properties == null) throw new IllegalStateException("set properties first");
		// Initialize objet - get an adapter via OneWireaccessProvider
		adapter = OneWireAccessProvider.getAdapter(properties.getProperty(ADAPTER_KEY, ADAPTER_DEFAULT), 
			     properties.getProperty(DEVICE_KEY, DEVICE_DEFAULT));
		// set to search all part families
		adapter.setSearchAllDevices();
		adapter.targetAllFamilies();
		adapter.setSpeed(DSPortAdapter.SPEED_REGULAR);
		// Event keys are read once here. Changing the properties afterwards has no effect until
		// init() runs again.
		arrivalKey 		= properties.getProperty(ARRIVAL_EVT_KEY, ARRIVAL_DEFAULT);
		departureKey 	= properties.getProperty(DEPARTURE_EVT_KEY, DEPARTURE_DEFAULT);
		errorKey 		= properties.getProperty(ERROR_EVT_KEY, ERROR_DEFAULT);
		dm = new DeviceMonitor(adapter);
		try {
			dm.addDeviceMonitorEventListener(this);
		} catch (Exception ex) {
			log.error("init() runs during addDeviceMonitorEventListener into", ex);
		}
	
		// The listener is registered before the monitor thread starts, so the first search already
		// reports to it. If registration fails, it is only logged and the thread still starts, but
		// nothing reaches the blackboard.
		deviceMonitorThread = new Thread(DefaultThreadGroup.getSharedInstance(), dm);
		deviceMonitorThread.start();
	}
	
	/**
	 * Checks whether the device monitor thread of this instance is running.
	 * @return 'true' if 'deviceMonitorThread.isAlive()'. Otherwise 'false'.
	 */
	public boolean isAlive() {
		// Returns false when init() has not run or has failed before starting the thread.
		if (deviceMonitorThread != null) {
			return deviceMonitorThread.isAlive();
		} else {
			log.debug("isAlive() no thread there");
		}
		return false;

	}

	/**
	 * Implements {@link DeviceMonitorEventListener#networkException(DeviceMonitorException)}.
	 * @see DeviceMonitorEventListener#networkException(DeviceMonitorException)
	 */
	public void networkException(DeviceMonitorException dexc) {
		if (log.isErrorEnabled()) log.error("ERROR: " + dexc.toString(), dexc);
		// Unlike arrival and departure, which post address strings, this posts the exception
		// object itself.
		Main.blackboard.putForceNotify(errorKey, dexc);			
	}

	/**
	 * Sets the properties relates to iButton.
	 * @param properties instance
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
