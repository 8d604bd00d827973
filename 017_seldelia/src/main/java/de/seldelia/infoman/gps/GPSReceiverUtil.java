package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.impl.SiRFBinaryProtocol;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this class configure the gps receiver
 */
public final class GPSReceiverUtil
{
    private static final Log log = LogFactory.getLog(GPSReceiverUtil.gpsReceiverClass == null ? (GPSReceiverUtil.gpsReceiverClass = classForName("de.seldelia.infoman.gps.GPSReceiver")) : GPSReceiverUtil.gpsReceiverClass);
    
    private GPSReceiverUtil()
    {
    }

    
    /**
     * number of times the baudrate switch command is sent to the receiver.
     */
    protected static final int DEFAULT_SWITCH_BAUDRATE_RETRY = 10;
    
    private static final long DEFAULT_NMEA_TIMEOUT = 60000L;
    
    protected static final String SATELLIT_THRESHOLD_KEY = "gps.quality.numberOfSatellitesThreshold";
    protected static final String HDOP_THRESHOLD_KEY = "gps.quality.hdopThreshold";
    protected static final String SATELLIT_COUNTER_THRESHOLD_KEY = "gps.quality.satellitCounterThreshold";    
    protected static final String HDOP_COUNTER_THRESHOLD_KEY = "gps.quality.hdopCounterThreshold";        

    protected static final String SPEED_JUMP_THRESHOLD_KEY = "gps.quality.speedJumpThreshold";        
    protected static final String HEIGHT_JUMP_THRESHOLD_KEY = "gps.quality.heightJumpThreshold";      
    protected static final String SPEED_JUMP_COUNTER_THRESHOLD_KEY = "gps.quality.speedJumpCounterThreshold";        
    protected static final String HEIGHT_JUMP_COUNTER_THRESHOLD_KEY = "gps.quality.heightJumpCounterThreshold";       

    private static final String GEOFENCING_FILENAME_KEY = "gps.geofencing.filename";
    private static final String GEOFENCING_IS_ENABLED_KEY = "gps.geofencing.isEnabled";
    protected static final String DEFAULT_GEOFENCING_FILENAME = "geofencing.csv";

    private static final String GEOFENCING_SPEED_TRESHOLD_KEY = "gps.geofencing.speedTreshold";   
    
    
    /**
     * configures the receiver from the given properties and opens it.
    */
    public static void configure(GPSReceiver gpsReceiver, Properties configuration) throws IOException
    {
        String device = configuration.getProperty("gps.device");
        String deviceTyp = StringUtils.trimToEmpty(configuration.getProperty("gps.device.typ", "sirf"));
        
        if (deviceTyp.equalsIgnoreCase("ubx"))
        {
            gpsReceiver.setDeviceType("ubx");
        }
        else
        {
            gpsReceiver.setDeviceType("sirf");
        }
        
        
        if (device != null && !device.trim().equals(""))
        {
            gpsReceiver.setRS232(device.trim());
        }
        configureOptions(gpsReceiver, configuration);
        configureTimeTrigger(gpsReceiver, configuration);
        configureSpeedTriggers(gpsReceiver, configuration);
        configureDistanceTriggers(gpsReceiver, configuration);
        configureDistanceTracker(gpsReceiver, configuration);
        configureQuality(gpsReceiver, configuration);
        configureBaudrate(gpsReceiver, configuration);
        gpsReceiver.open(false);
        try
        {
            configureVendorOptions(gpsReceiver, configuration);
        }
        catch(Exception ex)
        {  
            log.error("runs during configure vendor options into", ex);
        }
        configureRecords(gpsReceiver, configuration);
        gpsReceiver.close();
        gpsReceiver.open();
    }
    
    
    public static void configureVendorOptions(GPSReceiver gpsReceiver, Properties configuration)  throws IOException
    {
        String vendor = configuration.getProperty("gps.device.typ", "");

        VendorExtension ext = null;
        if (vendor.equalsIgnoreCase("sirf"))
        {
            ext = new SiRFBinaryProtocol();
        }
        else if (vendor.equalsIgnoreCase("ubx") || vendor.equals(""))
        {
            // no vendor options for ubx or an unset device type
        }
        else
        {
            log.warn("gps vendor options for "+vendor+ " are not supported");
        }

            
        if (ext != null)
        {
            ext.configure(gpsReceiver, configuration);
        }
        
    }

    
    /**
     * returns the shared GPS receiver.
     */
    public static GPSReceiver getGPSReceiver()
    {
        return GPSReceiver.getSharedInstance();
    }
    
    
    
    /**
     * the following figure shows, how the default works for this baudrates for different receivers.
     * <br><br>
<pre>
|-----------|---------------------|--------------------|-----------|-----------------|----------------|
| receiver	|	default init baud	| baudrate variable	|	GeoLoc  |	Perf3		  | Boot Loader   |
|-----------|---------------------|--------------------|-----------|-----------------|----------------|
|	GeoLoc	|	default 38400		| 					|			|	38400	   	  | 38400		   |
|			|	default bad by 900*	| default bad by 300 |	900		|	4800	   	  | 4800		   |
|			|                     | default bad by 600 |	300 	|	9600	   	  | 9600		   |
|-----------|---------------------|--------------------|-----------|-----------------|----------------|
|	Perf3	|	default 38400       |					|			|	38400		  | 		   	   | 
|			|	default bad by 19200|					|			|	4800		  | 		   	   | 
|-----------|---------------------|--------------------|-----------|-----------------|----------------|
</pre>
    * <br><br>
    * <b>the receivers:</b>
    * <ul>
    *   <li><b>geoloc</b>       ...  initial baudrates 
    *   <p></>
    *   <li><b>performance</b>  ...  booter
    * </ul>
    * 
    * <br><br>
    * <b>the initial baudrate:</b>
    * <ul>
    *   <li><b>defualt init baudrate</b>  ... 38400 because of standard booting
    *   <li><b>badrate variable</b>  ... dependent to the usecase
    * </ul>
    * <br><br>
    * <b>the maximum set baudrate:</b>
    * 38400 baudrate is suported by all implemented GPS receivers.
    */
    protected static void configureBaudrate(GPSReceiver gpsReceiver, Properties configuration) throws IOException
    {
        int targetBaudrate = Integer.parseInt(configuration.getProperty("gps.operationBaudrate", 
                                                                        Integer.toString(38400)).trim());
        
        String [] values = ConfigParserUtil.getStringArray(configuration, "gps.initBaudrate");
        for (int index=0; index<values.length; index++)
        {
            if (values[index] != null && !values[index].trim().equals(""))
            {
                int initBaudrate = Integer.parseInt(values[index].trim());
                switchBaudrate(gpsReceiver, initBaudrate, targetBaudrate);
            }
        }
        gpsReceiver.setRS232speed(targetBaudrate);
    }
    
    
    /**
     * set the configuartion of the distance tracker.
     */
    protected static void configureDistanceTracker(GPSReceiver gpsReceiver, Properties configuration)
    {
        boolean distanceTrackerEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("gps.distanceTracker", Boolean.FALSE.toString()));
        gpsReceiver.setDistanceTracker(distanceTrackerEnabled);
    }    
   

	/**
	 * configure the distance trigger. The property values are 
	 * read by ConfigParserUtil.getStringArray(), each value holds
	 * a speed and a distance separated by whitespace; the floating
	 * point must use the dot.
	 */
	protected static void configureDistanceTriggers(GPSReceiver gpsReceiver, Properties configuration) throws IOException
	{
	    String [] values = ConfigParserUtil.getStringArray(configuration, "gps.distanceTrigger");
	    for (int index=0; index<values.length; index++)
	    {  
	      String value = values[index]; 
	      
	      if (value == null || value.trim().equals(""))continue;
	      
	      StringTokenizer tokens = new StringTokenizer(value.trim());
	      value = tokens.nextToken().trim();
	      float speed = Float.parseFloat(value);
	      value = tokens.nextToken().trim();
	      float distance = Float.parseFloat(value);
	      gpsReceiver.addDistanceTrigger(speed, distance);
	  }
	}

    
    /**
     * get all optionals propertys:
     * <br><br>
     * <b>rmcValidCounterTreshold (optional) </b><p></p>
     * see {@link GPSReceiver#setRmcValidCounterThreshold}
     */
    protected static void configureOptions(GPSReceiver gpsReceiver, Properties configuration) throws IOException
    {
        String value;
        value = configuration.getProperty("gps.rmcValidThreshold");
        if (value != null && !value.trim() .equals(""))
        {
            gpsReceiver.setRmcValidCounterThreshold(Integer.parseInt(value.trim())); 
        }
        
        
        value = configuration.getProperty("gps.trackedDistanceSpeedThreshold");
        if (value != null && !value.trim() .equals(""))
        {
            gpsReceiver.setTrackedDistanceSpeedThreshold(Float.parseFloat(value.trim())); 
        }
        
        
        long nmeaTimeout;
        try
        {
            nmeaTimeout = Long.parseLong(configuration.getProperty("gps.record.timeout", Long.toString(DEFAULT_NMEA_TIMEOUT)).trim());
        }
        catch(NumberFormatException ex)
        {
            nmeaTimeout = DEFAULT_NMEA_TIMEOUT;
            log.error("runs during parse configuration into", ex);
        }
        gpsReceiver.setNmeaTimeout(nmeaTimeout); 
        
    }
    
         
    /**
     *
     * read all properties with "gps.quality." key prefix.
     * Each of them is optional.
     * 
     * <br><br>
     * <b>numberOfSatellitesThreshold</b><p></p>
     * see {@link GPSReceiver#setSatellitThreshold} with type int
     * 
     * <br><br>
     * <b>hdopThreshold</b><p></p>
     * see {@link GPSReceiver#setHdopThreshold} with type float
     * 
     * <br><br>
     * <b>satellitCounterThreshold</b><p></p>
     * see {@link GPSReceiver#setSatellitCounterThreshold} with type int
     * 
     * <br><br>
     * <b>hdopCounterThreshold</b><p></p>
     * see {@link GPSReceiver#setHdopCounterThreshold} with type int
     * 
     * <br><br>
     * <b>speedJumpCounterThreshold</b><p></p>
     * see {@link GPSReceiver#setSpeedJumpCounterThreshold} with type int
     * 
     * <br><br>
     * <b>heightJumpCounterThreshold</b><p></p>
     * see {@link GPSReceiver#setHeightJumpCounterThreshold} with type int
     * 
     * <br><br>
     * <b>heightJumpThreshold</b><p></p>
     * see {@link GPSReceiver#setHeightJumpThreshold} with type int
     * 
     * <br><br>
     * <b>speedJumpThreshold</b><p></p>
     * see {@link GPSReceiver#setSpeedJumpThreshold} with type int
     * 
     */
    protected static void configureQuality(GPSReceiver gpsReceiver, Properties configuration)
    {
        if (configuration.containsKey(SATELLIT_THRESHOLD_KEY))
        {
            int numberOfSatellites = Integer.parseInt(configuration.getProperty(SATELLIT_THRESHOLD_KEY).trim());
            gpsReceiver.setSatellitThreshold(numberOfSatellites);    
        }


        if (configuration.containsKey(HDOP_THRESHOLD_KEY))
        {
            float hdop = Float.parseFloat(configuration.getProperty(HDOP_THRESHOLD_KEY));
            gpsReceiver.setHdopThreshold(hdop);
        }
        
        if (configuration.containsKey(SATELLIT_COUNTER_THRESHOLD_KEY))
        {
            int satellitCounterThreshold = Integer.parseInt(configuration.getProperty(SATELLIT_COUNTER_THRESHOLD_KEY).trim());
            gpsReceiver.setSatellitCounterThreshold(satellitCounterThreshold);
        }

        if (configuration.containsKey(HDOP_COUNTER_THRESHOLD_KEY))
        {
            int hdopCounterThreshold = Integer.parseInt(configuration.getProperty(HDOP_COUNTER_THRESHOLD_KEY).trim());
            gpsReceiver.setHdopCounterThreshold(hdopCounterThreshold);
        }       
        
        if (configuration.containsKey(SPEED_JUMP_COUNTER_THRESHOLD_KEY))
        {
            int speedJumpCounterThreshold = Integer.parseInt(configuration.getProperty(SPEED_JUMP_COUNTER_THRESHOLD_KEY).trim());
            gpsReceiver.setSpeedJumpCounterThreshold(speedJumpCounterThreshold);
        }       

        if (configuration.containsKey(HEIGHT_JUMP_COUNTER_THRESHOLD_KEY))
        {
            int heightJumpCounterThreshold = Integer.parseInt(configuration.getProperty(HEIGHT_JUMP_COUNTER_THRESHOLD_KEY).trim());
            gpsReceiver.setHeightJumpCounterThreshold(heightJumpCounterThreshold);
        }       
        
        
        if (configuration.containsKey(SPEED_JUMP_THRESHOLD_KEY))
        {
            int speedJumpThreshold = Integer.parseInt(configuration.getProperty(SPEED_JUMP_THRESHOLD_KEY).trim());
            gpsReceiver.setSpeedJumpThreshold(speedJumpThreshold);
        }      
        
        if (configuration.containsKey(HEIGHT_JUMP_THRESHOLD_KEY))
        {
            int heightJumpThreshold = Integer.parseInt(configuration.getProperty(HEIGHT_JUMP_THRESHOLD_KEY).trim());
            gpsReceiver.setHeightJumpThreshold(heightJumpThreshold);
        }        
    }
    

	/**
	 * configure the records. The property values are 
	 * read by ConfigParserUtil.getStringArray(), each value holds
	 * a record name and an interval separated by whitespace.
	 */
	protected static void configureRecords(GPSReceiver gpsReceiver, Properties configuration) throws IOException
	{
        log.trace("configureRecords()");
	    String [] values = ConfigParserUtil.getStringArray(configuration, "gps.recordConfig");
	    for (int index=0; index<values.length; index++)
	    {  
	      if (values[index] == null || values[index].trim().equals("")) continue;
	      StringTokenizer tokens = new StringTokenizer(values[index].trim());
	      
	      String recordName = tokens.nextToken().trim();
	      int interval  = Integer.parseInt(tokens.nextToken().trim());
	      gpsReceiver.setGPSRecord(recordName, interval);
	  }
        log.trace("configureRecords() - done");
	}	
	
	
	/**
	 * configure the speed trigger. The property values are 
	 * read by ConfigParserUtil.getStringArray(), the floating
	 * point must use the dot.
	 */
	protected static void configureSpeedTriggers(GPSReceiver gpsReceiver, Properties configuration) throws IOException
	{
	    String [] values = ConfigParserUtil.getStringArray(configuration, "gps.speedTrigger");
	    for (int index=0; index<values.length; index++)
	    {  
	      if (values[index] == null || values[index].trim().equals("")) continue;
	      float speed = Float.parseFloat(values[index].trim());
	      gpsReceiver.addSpeedTrigger(speed);
	  }
	    
	}
	
	
	/**
     * if the timetrigger is parsable then the value is set otherwise the 
     * time trigger is disabled.
     * 
     * <br><br>
     * parse from gps.timeTrigger 
     */
	protected static void configureTimeTrigger(GPSReceiver gpsReceiver, Properties configuration)
	{
	    String value = configuration.getProperty("gps.timeTrigger");
	    
    	if (value != null && !value.trim() .equals(""))
        {
    	    try
            {
                int timeTrigger = Integer.parseInt(value.trim());
                
                gpsReceiver.setTimeTrigger(timeTrigger);
                
            }
            catch (NumberFormatException ex)
            {
                log.error("configureTimeTrigger() runs into", ex);
                gpsReceiver.disabledTimeTrigger();
            }
        }
	}
    
	
	/**
     * switch the baudrate on the receiver.
     * <br><br>
     * order of the operations to switch GPS-Receiver baudrate
     * <br><br>
     *        1. open iopipe with currentBaudrate speed
     *        2. send the command to switch the NMEA-port baudrate to newBaudrate
     *        3. close iopipe
     */
    protected static void switchBaudrate(GPSReceiver gpsReceiver, int currentBaudrate, int newBaudrate) throws IOException
    {
        gpsReceiver.setRS232speed(currentBaudrate); 
        gpsReceiver.open(false);
        try
        {
            // switch receivers nmea baudrate
            for (int i=0; i<DEFAULT_SWITCH_BAUDRATE_RETRY; i++)
            {
                if ("ubx".equalsIgnoreCase(gpsReceiver.getDeviceType()))
                {
                    gpsReceiver.setNMEASerialPort(newBaudrate, 3);
                }
                else
                {
                    gpsReceiver.setNMEASerialPort(newBaudrate, 1);
                }
            }
        }
        finally
        {
            gpsReceiver.close();
        }
    }
    

    
    /**
     * cached class reference and its lookup
     */         
    static Class gpsReceiverClass;      
    static Class classForName(String className)
    {
        try
        {   
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }    
}
