package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.impl.SiRFBinaryProtocol;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility class for gps initialization
 *
 */
public final class GPSReceiverUtil {

   private final static Log   	log = LogFactory.getLog(GPSReceiver.class);
   
   protected final static int DEFAULT_SWITCH_BAUDRATE_RETRY = 10;
   private final static long DEFAULT_NMEA_TIMEOUT = 60 * 1000; // in msec

   protected static final String 	SATELLIT_THRESHOLD_KEY = "gps.quality.numberOfSatellitesThreshold";
   protected static final String 	HDOP_THRESHOLD_KEY =  "gps.quality.hdopThreshold";
   protected static final String 	SATELLIT_COUNTER_THRESHOLD_KEY = "gps.quality.satellitCounterThreshold";
   protected static final String 	HDOP_COUNTER_THRESHOLD_KEY = "gps.quality.hdopCounterThreshold";
   protected static final String 	SPEED_JUMP_THRESHOLD_KEY = "gps.quality.speedJumpThreshold";
   protected static final String 	HEIGHT_JUMP_THRESHOLD_KEY ="gps.quality.heightJumpThreshold";
   protected static final String 	SPEED_JUMP_COUNTER_THRESHOLD_KEY = "gps.quality.speedJumpCounterThreshold";
   protected static final String 	HEIGHT_JUMP_COUNTER_THRESHOLD_KEY ="gps.quality.heightJumpCounterThreshold";

   private static final String	GEOFENCING_FILENAME_KEY = "gps.geofencing.filename";
   private static final String	GEOFENCING_IS_ENABLED_KEY = "gps.geofencing.isEnabled";
   protected static final String	DEFAULT_GEOFENCING_FILENAME = "geofencing.csv";
   private static final String 	GEOFENCING_SPEED_TRESHOLD_KEY = "gps.geofencing.speedTreshold";

   
// ------------------
   
   private GPSReceiverUtil() 
   {
   		// nothing to do
   }
   
   
   
   
   /**
    * Autobauding, config entry <tt>infoman.geo.gps.autobauding</tt> in properties is set or autoBauding is called directly.<br>
    * Open serial port with each baudrate in baudrates array, read data received, when data received exist otherwise exception will be thrown
    * 
    * @param gpsReceiver the gps receiver to adjust
    * @param baudrates array containing baudrates, e.g. {"9600", "4800"} will check first with 9600 if data can be received than then the adjusted baudrate was found
    * @return true if the right baudrate was found and automatically adjusted
    * @throws IOException if no data at all can be received with a tried baudrate.
    * No further baudrates are tried then, as the modem may be switched off.
    */
   public static boolean autoBauding(final GPSReceiver gpsReceiver, final Object[] baudrates) throws IOException
   {
      for (int i = 0; i < baudrates.length; i++) {
         if ((baudrates[i] != null) && !((String)baudrates[i]).trim().equals("")) {
            int initBaudrate = Integer.parseInt(((String)baudrates[i]).trim());
            gpsReceiver.setRS232speed(initBaudrate);
            gpsReceiver.openForAutoBauding();
            
            // give the receiver time to deliver data on the opened port
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                log.error("configureBaudrate runs into:", ex);
            }
            
            if (!gpsReceiver.isDataReadAndReset()){
                log.warn("autoBauding no data can be received from modem, modem off");
                
                // set cons flag modemAutobauingSuccessful
                GPSReceiver.setAutobaudSuccessful(false);
                gpsReceiver.close();
                
                throw new IOException("no data read from gps module");
            }
            
            if (gpsReceiver.isRecordReadAndReset()) {
               if (log.isTraceEnabled()) log.trace(" autoBauding successful, baudrate set to: " + initBaudrate);
               
               // set cons flag modemAutobauingSuccessful
               GPSReceiver.setAutobaudSuccessful(true);
               gpsReceiver.close();
               // baudrate already set, no 're-opening' needed
               return true;
            }
            else {
               // set cons flag modemAutobauingSuccessful
               GPSReceiver.setAutobaudSuccessful(false);
           	   gpsReceiver.close();
            }
         }
      }
      return false;
   }

   
	/**
	 * The properties are applied in the following order:
	 * <ol>
	 * 	<lh>Device</lh>
	 * <li>Options (RMC validation counter, distance tracker speed threshold, record timeout)</li>
	 * <li>TimeTrigger</li>
	 * <li>Speed Triggers</li>
	 * <li>Angle Trigger</li>
	 * <li>Distance Triggers</li>
	 * <li>Distance Tracker</li>
	 * <li>Quality thresholds</li>
	 * <li>GPS Receiver Baudrate</li>
	 * 	<li>Device type (auto, sirf, ubx, sirfJP13)</li>
	 * <li>Vendor options</li>
	 * <li>GPS record configuration</li>
	 *
	 * @param configuration where to read the values for specific entries
	 * @throws IOException
	 */
	public static void configure(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException 
	{	
		String deviceName = configuration.getProperty("gps.device");
		if ((deviceName!=null) && !(deviceName.trim().equals(""))) gpsReceiver.setRS232(deviceName.trim());
		
		configureOptions(gpsReceiver, configuration);
		configureTimeTrigger(gpsReceiver, configuration);
		configureSpeedTriggers(gpsReceiver, configuration);
		configureAngleTrigger(gpsReceiver, configuration);
		configureDistanceTriggers(gpsReceiver, configuration);
		configureDistanceTracker(gpsReceiver, configuration);
		configureQuality(gpsReceiver, configuration);
		configureBaudrate(gpsReceiver, configuration);
		configureDeviceType(gpsReceiver, configuration);
		
		gpsReceiver.open(false);
		
		//config vendor options
		try{
		    configureVendorOptions(gpsReceiver, configuration);
		}catch (Exception ex){
		    log.error("runs during configure vendor options into" , ex);
		}

        configureRecords(gpsReceiver, configuration);
		
		gpsReceiver.close();
		
		gpsReceiver.open();
	}


	/**
	 * configure the vendor specific options to enable the messages
	 * @param gpsReceiver
	 * @param configuration
	 * @throws IOException
	 */
	public static void configureVendorOptions(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException{
	    
	    //read gps device type
        String vendor = gpsReceiver.getDeviceType();
        
        //init extension depends on vendor
        VendorExtension ext = null;
        
        //instantiate extension class
        if(vendor.equalsIgnoreCase("sirf")){
            ext = new SiRFBinaryProtocol();
        }else if(vendor.equalsIgnoreCase("ubx") || vendor.equals("")){
            // no vendor options to configure
        }else{
            log.warn("gps vendor options for "+ vendor+ " are not supported");
        }
        
        //configure vendor specific options
        if(ext!= null){
            ext.configure(gpsReceiver, configuration);
        }
	}

	/**
	 * 
	 * @return reference to the GPSreceiver 
	 */
	public static GPSReceiver getGPSReceiver()
	{
		return GPSReceiver.getSharedInstance();
	}

	
// -------------
	
	/**
	 * Configure to track the angle and trigger the gps reader
	 */
	static protected void configureAngleTrigger(final GPSReceiver gpsReceiver, final Properties configuration) 
	{
		String str = (String)configuration.getProperty("gps.headingTrigger");
		
		if ((str!=null) && !(str.trim().equals(""))) { // gps.headingTrigger=		30 5 <- every 30degrees after speed exceeds 5 m/s
			
			try {
				StringTokenizer st = new StringTokenizer(str.trim());

				str = st.nextToken().trim();
				int angle = Integer.parseInt(str);
				gpsReceiver.setAngleTriggerTreshold(angle); // in degrees
				
				// speed treshold to trigger
				str = st.nextToken().trim();
				float fl = Float.parseFloat(str);
				gpsReceiver.setAngleTriggerSpeedTreshold(fl);
				
				gpsReceiver.setAngleTracker(true);
				
			} catch (NumberFormatException e) {
				log.error("configureTimeTrigger() runs into", e);
				gpsReceiver.setAngleTracker(false);
			}
		}
	}

   
	static protected void configureBaudrate(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException
	{

		int targetBaudrate = Integer.parseInt(configuration.getProperty("gps.operationBaudrate", Integer.toString(38400)).trim());
		
		gpsReceiver.setRS232speed(targetBaudrate);

		int baudrateFoundByAutobauding = -1;
		
		if (ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.geo.gps.autobauding", "true"))) {
			
			// an existing gps.Baudrate entry has priority over autobauding
			if (configuration.containsKey("gps.Baudrate")) {
				
				baudrateFoundByAutobauding = Integer.parseInt (configuration.getProperty("gps.Baudrate"));
				
			} else { 
				
				List baudrates = new ArrayList();
				baudrates.add(String.valueOf(targetBaudrate));
				baudrates.addAll(Arrays.asList(ConfigParserUtil.getStringArray(configuration, "infoman.geo.gps.autobauding.baudrates")));

				if (autoBauding(gpsReceiver, baudrates.toArray())) {
					
					baudrateFoundByAutobauding = gpsReceiver.getRS232speed();
					
				} else {
					baudrateFoundByAutobauding = -1;
					log.warn("Autobauding not successful");
				}
				
			}
			
			// set value found by autobauding due to baudrate working with modem
			if ((baudrateFoundByAutobauding > 0) && (targetBaudrate != baudrateFoundByAutobauding)) {
				
				log.warn("configureBaudrate() operationBaudrate in gps.properties: " + targetBaudrate);
				log.warn("configureBaudrate() persistent baudrate found by autoBauding: " + baudrateFoundByAutobauding);
				
				targetBaudrate = baudrateFoundByAutobauding;
				configuration.remove("gps.operationBaudrate"); 
				configuration.setProperty("gps.operationBaudrate", String.valueOf(baudrateFoundByAutobauding));
			}
		}
		
		/*
		 * The valid baudrate is set in configuration due to all following actions depending on
		 * correct baudrate
		 */		
		gpsReceiver.setRS232speed(targetBaudrate); // again need to set
	}
	

	static protected void configureDeviceType(GPSReceiver gpsReceiver, Properties configuration) throws IOException
	{

		// trim and set entry to empty string
		String deviceTyp = StringUtils.trimToEmpty(configuration.getProperty("gps.device.typ","sirf"));
		
		int baudrateSirf = ConfigParserUtil.getInteger(configuration, "gps.device.typ.sirf", 4800);
		int baudrateUbx = ConfigParserUtil.getInteger(configuration, "gps.device.typ.ubx", 9600);
		int baudrateSirfJP13 = ConfigParserUtil.getInteger(configuration, "gps.device.typ.sirfJP13", 38400);
		
		if(deviceTyp.equalsIgnoreCase("ubx")){
			gpsReceiver.setDeviceType("ubx");    
		}else if (deviceTyp.equalsIgnoreCase("sirf")){
			gpsReceiver.setDeviceType("sirf");
		}else if (deviceTyp.equalsIgnoreCase("sirfJP13")){
			gpsReceiver.setDeviceType("sirfJP13");
		}else if(deviceTyp.equalsIgnoreCase("auto")){
			if(gpsReceiver.getRS232speed() == baudrateSirf){
				gpsReceiver.setDeviceType("sirf");
			}else if ( gpsReceiver.getRS232speed()== baudrateUbx ){
				gpsReceiver.setDeviceType("ubx");
			}else if ( gpsReceiver.getRS232speed()== baudrateSirfJP13 ){
				gpsReceiver.setDeviceType("sirfJP13");
			}else{
				gpsReceiver.setDeviceType("sirf");
			}
		}
	}


	/**
	 * Parameter <tt>gps.distanceTracker</tt>, true or false (default false)
	 */
	static protected void configureDistanceTracker(final GPSReceiver gpsReceiver, final Properties configuration)
	{
		boolean enabled = ConfigParserUtil.parseBoolean(configuration.getProperty("gps.distanceTracker", Boolean.FALSE.toString()));
		gpsReceiver.setDistanceTracker(enabled);
	}
	
	

	/**
	 * Parameter <tt>gps.distanceTrigger</tt>
	 * e.g. <tt>gps.distanceTrigger=2 10<tt> means: every 10m after speed exceeds 2m/s
	 */
	static protected void configureDistanceTriggers(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException 
	{
		String[] str = ConfigParserUtil.getStringArray(configuration, "gps.distanceTrigger");

		for (int i=0; i<str.length; i++) {
			
			if ((str[i]!=null) && !(str[i].trim().equals(""))) {

				StringTokenizer st = new StringTokenizer(str[i].trim());

				// speed treshold to trigger
				String s = st.nextToken().trim();
				float fl = Float.parseFloat(s);

				// distance treshold to trigger
				s = st.nextToken().trim();
				float dis = Float.parseFloat(s);

				gpsReceiver.addDistanceTrigger(fl, dis);
			}
		}
	}
	
		
	static protected void configureOptions(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException
	{
		String str = (String) configuration.getProperty("gps.rmcValidThreshold");

		if ((str!=null) && !(str.trim().equals(""))) {
			int		threshold = Integer.parseInt(str.trim());
			gpsReceiver.setRmcValidCounterThreshold(threshold);
		}
		
		str = (String) configuration.getProperty("gps.distanceTracker.speedTreshold");

		if ((str!=null) && !(str.trim().equals(""))) {
			float f = Float.parseFloat(str.trim());
			gpsReceiver.setTrackedDistanceSpeedThreshold(f);
		}
			

		
		// gps.record.timeout		= 5000 (default: 60000)
		
		long defaultValue = DEFAULT_NMEA_TIMEOUT;
		
		try{
			defaultValue = Long.parseLong(configuration.getProperty("gps.record.timeout", Long.toString(DEFAULT_NMEA_TIMEOUT)).trim());
		}catch(NumberFormatException ex){
			defaultValue=DEFAULT_NMEA_TIMEOUT;
            log.error("runs during parse configuration into",ex);
		}
		
		gpsReceiver.setNmeaTimeout(defaultValue);
		
	}


	/**
	 * config quality thresholds
	 * @param configuration
	 */
	static protected void configureQuality(final GPSReceiver gpsReceiver, final Properties configuration){
	    
		if(configuration.containsKey(SATELLIT_THRESHOLD_KEY)){
			int numberOfSatellites = Integer.parseInt((configuration.getProperty(SATELLIT_THRESHOLD_KEY).trim()));
			gpsReceiver.setSatellitThreshold(numberOfSatellites);
		}

		if(configuration.containsKey(HDOP_THRESHOLD_KEY)){
			float hdop = Float.parseFloat ((configuration.getProperty(HDOP_THRESHOLD_KEY)));
			gpsReceiver.setHdopThreshold(hdop);
		}

		if(configuration.containsKey(SATELLIT_COUNTER_THRESHOLD_KEY)){
			int satellitCounterThreshold = Integer.parseInt((configuration.getProperty(SATELLIT_COUNTER_THRESHOLD_KEY).trim()));
			gpsReceiver.setSatellitCounterThreshold(satellitCounterThreshold);
		}
		
		if(configuration.containsKey(HDOP_COUNTER_THRESHOLD_KEY)){
			int hdopCounterThreshold = Integer.parseInt((configuration.getProperty(HDOP_COUNTER_THRESHOLD_KEY).trim()));
			gpsReceiver.setHdopCounterThreshold(hdopCounterThreshold);
		}
		
		if(configuration.containsKey(SPEED_JUMP_COUNTER_THRESHOLD_KEY)){
			int speedJumpCounterThreshold = Integer.parseInt((configuration.getProperty(SPEED_JUMP_COUNTER_THRESHOLD_KEY).trim()));
			gpsReceiver.setSpeedJumpCounterThreshold(speedJumpCounterThreshold);
		}
		
		if(configuration.containsKey(HEIGHT_JUMP_COUNTER_THRESHOLD_KEY)){
			int heightJumpCounterThreshold = Integer.parseInt((configuration.getProperty(HEIGHT_JUMP_COUNTER_THRESHOLD_KEY).trim()));
			gpsReceiver.setHeightJumpCounterThreshold(heightJumpCounterThreshold);
		}
		
		if(configuration.containsKey(SPEED_JUMP_THRESHOLD_KEY)){
			int speedJumpThreshold = Integer.parseInt((configuration.getProperty(SPEED_JUMP_THRESHOLD_KEY).trim()));
			gpsReceiver.setSpeedJumpThreshold(speedJumpThreshold);
		}
		
		if(configuration.containsKey(HEIGHT_JUMP_THRESHOLD_KEY)){
			int heightJumpThreshold = Integer.parseInt((configuration.getProperty(HEIGHT_JUMP_THRESHOLD_KEY).trim()));
			gpsReceiver.setHeightJumpThreshold(heightJumpThreshold);
		}
		
			
		
	}

	/**
	 * 
	 * @param configuration
	 * @throws IOException
	 * @see GPSReceiver#setGPSRecord(String, int)
	 */
	static protected void configureRecords(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException 
	{
		log.trace("configureRecords()");
		
		String[] records = ConfigParserUtil.getStringArray(configuration, "gps.recordConfig");
		
		for (int i=0; i<records.length; i++) {
			
			if ((records[i]!=null) && !(records[i].trim().equals(""))) {
				
				StringTokenizer st = new StringTokenizer(records[i].trim());
				
				// gps record type
				String localRecord = st.nextToken().trim();
				
				// gps interval
				String s = st.nextToken().trim();
				int localInterval = Integer.parseInt(s);
				
				gpsReceiver.setGPSRecord(localRecord, localInterval);
			}
		}
		
		log.trace("configureRecords() - done");
	}


	
	static protected void configureSpeedTriggers(final GPSReceiver gpsReceiver, final Properties configuration) throws IOException 
	{
		String[] str = ConfigParserUtil.getStringArray(configuration, "gps.speedTrigger");
		
		for (int i=0; i<str.length; i++) {
			
			if ((str[i]!=null) && !(str[i].trim().equals(""))) {
				
				// speed treshold to trigger
				float fl = Float.parseFloat(str[i].trim());
				
				gpsReceiver.addSpeedTrigger(fl);
			}
		}
	}


	/** 
     * Set the property <code>gps.timeTrigger</code> to enable gps reading at given time interval.
     * @param configuration
     */
    static protected void configureTimeTrigger (final GPSReceiver gpsReceiver, final Properties configuration) 
	{
        String str = configuration.getProperty("gps.timeTrigger");

        if ((str!=null) && !(str.trim().equals(""))) { // gps.timeTrigger = 10 (seconds)
            
            try {
                
				int timeTrigger = Integer.parseInt(str.trim());
				gpsReceiver.setTimeTrigger(timeTrigger);
                
            } catch (NumberFormatException e) {
                
                log.error("configureTimeTrigger() runs into", e);
                
                // switch off timertrigger
                gpsReceiver.disabledTimeTrigger();
            }
        }
    }

   
    
    /**
     * Opens the port with the current baudrate and sends the NMEA serial port settings with the
     * new baudrate DEFAULT_SWITCH_BAUDRATE_RETRY times. The port is closed afterwards.
     * 
     * @param currentBaudrate - baudrate used to open the port
     * @param newBaudrate - baudrate the receiver is switched to
     * 
     * @throws IOException if an error occurs
     */
	static protected void switchBaudrate(final GPSReceiver gpsReceiver, final int currentBaudrate, final int newBaudrate) throws IOException
	{
		
		gpsReceiver.setRS232speed(currentBaudrate);
		gpsReceiver.open(false);

		try{
			
			for (int repeatSwitchBaudRate = 0; repeatSwitchBaudRate < DEFAULT_SWITCH_BAUDRATE_RETRY; repeatSwitchBaudRate++ ) {
	
				if("ubx".equalsIgnoreCase(gpsReceiver.getDeviceType())){
					gpsReceiver.setNMEASerialPort(newBaudrate,3);
				}else{ 
					gpsReceiver.setNMEASerialPort(newBaudrate,1);
				}
			}
		}finally{ 
			
			gpsReceiver.close();
		}	
	}
	

}
