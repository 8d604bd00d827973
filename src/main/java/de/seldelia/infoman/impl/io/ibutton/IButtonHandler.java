/*
 * Watches a 1-Wire bus for iButton arrivals and departures and publishes the device addresses on
 * Main.blackboard. setProperties must be called before init, which builds the port adapter, reads
 * the event keys and the vehicle-id mode, registers this object as a listener on a DeviceMonitor
 * and runs that monitor in its own thread. The listener callbacks then route each address: in
 * vehicle-id mode, an address whose first byte equals the vehicle family code is stored under, or
 * removed from, a fixed key. Any other address is forwarded with putForceNotify under the
 * configured arrival or departure key, and network errors go to the error key.
 */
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
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IButtonHandler
   implements DeviceMonitorEventListener {
   /**
    * Log channel.
    */
   private static final Log log = LogFactory.getLog(IButtonHandler.class);

   private static final String ENABLED_KEY = "io.ibutton";

   private static final String VEHICLE_ID_ENABLED_KEY = "io.ibutton.vehicleid";

   private static final String VEHICLE_ID_FAMILY_ID_KEY = "io.ibutton.vehicleid.familyid";

   private static final String IBUTTON_FAMILY_ID_KEY = "io.ibutton.familyid";

   private static final byte DEFAULT_IBUTTON_USER_ID_FAMIY_CODE = 0x01;

   private static final byte DEFAULT_IBUTTON_VEHICLE_ID_FAMILY_CODE = 0x10;

   private static final String DEVICE_KEY = "io.ibutton.device";

   private static final String ADAPTER_KEY = "io.ibutton.adapter";

   private static final String ARRIVAL_EVT_KEY = "io.ibutton.arrivalEvt";

   private static final String DEPARTURE_EVT_KEY = "io.ibutton.departureEvt";

   private static final String ERROR_EVT_KEY = "io.ibutton.errorEvt";

   private static final String ENABLED_DEFAULT = "false";

   private static final String DEVICE_DEFAULT = "sio0";

   private static final String ADAPTER_DEFAULT = "DS9097U";

   private static final String ARRIVAL_DEFAULT = "ibuttonArrival";

   public static final String VEHICLE_ID_BLACKBOARD_KEY = "io.ibutton.vehicleId";

   private static final String DEPARTURE_DEFAULT = "ibuttonDeparture";

   private static final String ERROR_DEFAULT = "ibuttonError";

   private DSPortAdapter adapter;

   private DeviceMonitor dm;

   private Properties properties;

   private String arrivalKey;

   private String departureKey;

   private String errorKey;

   private Thread deviceMonitorThread;

   private boolean vehicleIdEnabled = false;

   private byte iButtonFamilyId = DEFAULT_IBUTTON_USER_ID_FAMIY_CODE;

   private byte vehicleIdFamilyId = DEFAULT_IBUTTON_VEHICLE_ID_FAMILY_CODE;

   /**
    * Device constructor.
    */
   public IButtonHandler()
   {
   }

   /**
    * Listener-Method, Arrival-Event.
    * @see DeviceMonitorEventListener#deviceArrival(DeviceMonitorEvent)
    */
   public void deviceArrival(DeviceMonitorEvent devt)
   {
      // One event can report several devices, so each address is handled on its own; the family
      // code is taken from byte 0 of the raw address.
      for (int i = 0; i < devt.getDeviceCount(); i++) {
         if (log.isDebugEnabled()) {
            log.debug("ADD: " + devt.getAddressAsStringAt(i));
         }
         if (vehicleIdEnabled) {
            byte[] address = devt.getAddressAt(i);
            byte familyId = address[0];
            // Example with the default vehicle family 0x10: an address starting with 0x10 is put
            // under VEHICLE_ID_BLACKBOARD_KEY with a plain put, while one starting with 0x01 goes
            // to arrivalKey through putForceNotify.
            if (familyId == vehicleIdFamilyId) {
               // we've detected a vehicle ID
               Main.blackboard.put(VEHICLE_ID_BLACKBOARD_KEY, devt.getAddressAsStringAt(i));
            } else {
               // no vehicle id, then forward id as trigger event
               Main.blackboard.putForceNotify(arrivalKey, devt.getAddressAsStringAt(i));
            }
         } else {
            // we're not in vehicle-id-mod, then forward id as trigger event
            Main.blackboard.putForceNotify(arrivalKey, devt.getAddressAsStringAt(i));
         }
      }
   }

   /**
    * Listener-Method, Departure-Event.
    * @see DeviceMonitorEventListener#deviceDeparture(DeviceMonitorEvent)
    */
   public void deviceDeparture(DeviceMonitorEvent devt)
   {
      for (int i = 0; i < devt.getDeviceCount(); i++) {
         if (log.isDebugEnabled()) {
            log.debug("REMOVE: " + devt.getAddressAsStringAt(i));
         }
         if (vehicleIdEnabled) {
            byte[] address = devt.getAddressAt(i);
            byte familyId = address[0];
            // Removing a vehicle-id device clears the fixed key instead of publishing its address;
            // all other devices are published under departureKey.
            if (familyId == vehicleIdFamilyId) {
               // the vehicle ID has been removed
               Main.blackboard.remove(VEHICLE_ID_BLACKBOARD_KEY);
            } else {
               // no vehicle id, then forward id as trigger event
               Main.blackboard.putForceNotify(departureKey, devt.getAddressAsStringAt(i));
            }
         } else {
            // we're not in vehicle-id-mod, then forward id as trigger event
            Main.blackboard.putForceNotify(departureKey, devt.getAddressAsStringAt(i));
         }
      }
   }

   public DeviceMonitor getDeviceMonitor()
   {
      return dm;
   }

   public Properties getProperties()
   {
      return properties;
   }

   /**
    * Gibt zurück, ob es aktiviert ist oder nicht.<br>
    * Aktiv ist es, wenn io.ibutton = "true" oder
    * io.ibutton.vehicleid = "true" in den Properties steht.
    * @param properties Runtime-Properties
    * @return boolean bei aktiviertem Device <i>true</i>,<i>false</i> bei
    * deaktiviertem Device
    */
   public static boolean isEnabled(Properties properties)
   {
      // Either flag enables the handler, and null properties give false. The check is an exact
      // equals("true"), whereas init reads the vehicle-id flag through
      // ConfigParserUtil.parseBoolean.
      boolean enabled = (properties != null
            && (properties.getProperty(ENABLED_KEY, ENABLED_DEFAULT).equals("true")
               || properties.getProperty(VEHICLE_ID_ENABLED_KEY, ENABLED_DEFAULT).equals("true")));

      return enabled;
   }

   /**
    * Concrete Init. If no properties have been set, there will an
    * IllegalStateException be thrown.
    */
   public void init() throws OneWireException
   {
      // The adapter, the vehicle-id settings and all three event keys are read from these
      // properties, so setProperties has to come first.
      if (properties == null) {
         throw new IllegalStateException("set properties first");
      }

      // Without configuration, the adapter name defaults to DS9097U and the port to sio0.
      adapter =
         OneWireAccessProvider.getAdapter(properties.getProperty(ADAPTER_KEY, ADAPTER_DEFAULT),
            properties.getProperty(DEVICE_KEY, DEVICE_DEFAULT));

      // check if we are in vehicleIdEnabled mod
      String enabledStr = properties.getProperty(VEHICLE_ID_ENABLED_KEY, "false");
      boolean enabled = ConfigParserUtil.parseBoolean(enabledStr);
      if (enabled) {
         vehicleIdEnabled = true;
         // Family codes are read as ints and narrowed to byte. For example, 16 stays 0x10, and 200
         // becomes -56, which still equals the signed byte 0xC8 read from address[0].
         this.vehicleIdFamilyId = (byte) ConfigParserUtil.getInteger(
            properties, VEHICLE_ID_FAMILY_ID_KEY, DEFAULT_IBUTTON_VEHICLE_ID_FAMILY_CODE);
         this.iButtonFamilyId = (byte) ConfigParserUtil.getInteger(
               properties, IBUTTON_FAMILY_ID_KEY, DEFAULT_IBUTTON_USER_ID_FAMIY_CODE);

         // Clears any vehicle id already on the blackboard, so the key is set only once this
         // handler's monitor reports a matching device.
         Main.blackboard.remove(VEHICLE_ID_BLACKBOARD_KEY);
      }

      // The search covers every device and every family, so any filtering by family code happens
      // only in the listener methods.
      adapter.setSearchAllDevices();
      adapter.targetAllFamilies();
      adapter.setSpeed(0);

      // The keys are read before the monitor is created and started, because the callbacks use
      // them as soon as events arrive.
      arrivalKey = properties.getProperty(ARRIVAL_EVT_KEY, ARRIVAL_DEFAULT);
      departureKey = properties.getProperty(DEPARTURE_EVT_KEY, DEPARTURE_DEFAULT);
      errorKey = properties.getProperty(ERROR_EVT_KEY, ERROR_DEFAULT);
      dm = new DeviceMonitor(adapter);

      try {
         // A failure to register is only logged; the monitor thread is still started below, but
         // this object then receives no callbacks.
         dm.addDeviceMonitorEventListener(this);
      } catch (Exception ex) {
         log.error("init() runs during addDeviceMonitorEventListener into", ex);
      }
      // The monitor runs in the shared default thread group; isAlive reports on this thread.
      deviceMonitorThread = new Thread(DefaultThreadGroup.getSharedInstance(), dm);
      deviceMonitorThread.start();
   }

   public boolean isAlive()
   {
      // Before init has started the thread, this returns false.
      if (deviceMonitorThread != null) {
         return deviceMonitorThread.isAlive();
      }
      log.debug("isAlive() no thread there");
      return false;
   }

   /**
    * Listener-Method, Error-Event.
    * @see DeviceMonitorEventListener#networkException(DeviceMonitorException)
    */
   public void networkException(DeviceMonitorException dexc)
   {
      if (log.isErrorEnabled()) {
         log.error("ERROR: " + dexc.toString(), dexc);
      }
      // The exception object itself, not its text, is published under errorKey.
      Main.blackboard.putForceNotify(errorKey, dexc);
   }

   public void setProperties(Properties properties)
   {
      this.properties = properties;
   }

   private void swapIButtonNumer(byte[] ROM_NO_swapped, byte[] ROM_NO)
   {
      // reverse the byte order of the 8-byte ROM address
      for (int index = 0; index < 8; index++) {
         // Both arrays need at least 8 bytes. Index 0 receives ROM_NO[7] and index 7 receives
         // ROM_NO[0].
         ROM_NO_swapped[index] = ROM_NO[7 - index];
      }
   }
}
