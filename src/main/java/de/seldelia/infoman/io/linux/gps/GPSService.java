package de.seldelia.infoman.io.linux.gps;

import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.gps.GPSReceiverUtil;
import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.Singleton;

import java.io.IOException;
import java.util.Properties;

public class GPSService implements InfomanPlattformService, Singleton {
   
   /** GPS-Empfaenger fuer das Teilsystem */
   private GPSReceiver gpsReceiver;

   //---[ H E L P E R S ]----------------------------------------------------------------------------------------------
   
   /**
    * (re)configure this gpsreceiver.
    * @param gpsReceiver GPS-Empfaenger
    * @param cfg Konfiguration des GPS-Empfaengers
    * @throws IOException configuration cannot be changed
    */
   public void configure(final GPSReceiver gpsReceiver, final Properties cfg) throws IOException {
      GPSReceiverUtil.configure(gpsReceiver, cfg);
      this.gpsReceiver = gpsReceiver;
   }
   
   public GPSReceiver createGPSReceiver() throws IOException {
      return GPSReceiver.getSharedInstance();
   }
   
   public GPSReceiver getGPSReceiver() {
      return gpsReceiver;
   }
   
   //---[ I N F O M A N   P L A T T F O R M   S E R V I C E ]----------------------------------------------------------
   
   public void initService(final java.util.Properties cfg) {
   }
}
