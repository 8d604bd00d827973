package de.seldelia.infoman.impl.io.serialtag;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.impl.BinaryProtocolImpl;
import de.seldelia.infoman.io.impl.SerialPortConfig;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  <p><p>
 *  This class implements methods to write and read data from the wherenet tag
 */

public class WherenetTagIOAdapter extends BinaryProtocolImpl {

    private static final Log log = LogFactory.getLog( WherenetTagIOAdapter.class );

	// BlinkIntervall possible settings *** Öffentliche Konstanten ***
	public static final String BLINK_INT_DISABLED = "0";
	public static final String BLINK_INT_5_SEC    = "4";
	public static final String BLINK_INT_10_SEC   = "5";
	public static final String BLINK_INT_20_SEC   = "6";
	public static final String BLINK_INT_40_SEC   = "7";
	
	public static final String BLINK_INT_1_MIN    = "8";
	public static final String BLINK_INT_2_MIN    = "9";
	public static final String BLINK_INT_4_MIN    = "10";
	public static final String BLINK_INT_6_MIN    = "11";

	public static final String BLINK_INT_8_MIN    = "12";
	public static final String BLINK_INT_10_MIN   = "13";
	public static final String BLINK_INT_30_MIN   = "14";
	public static final String BLINK_INT_40_MIN   = "15";
	
	// stage possible RF power settings & DBm
	public static final String POWER_STAGE_2DBM = "0";
	public static final String POWER_STAGE_9DBM = "1";
	public static final String POWER_STAGE_14DBM = "2";
	public static final String POWER_STAGE_17DBM = "3";
	
	// Number of sub blinks	
	public static final String SEND_1_SUBBLINKS = "1";
	public static final String SEND_2_SUBBLINKS = "2";
	public static final String SEND_3_SUBBLINKS = "3";
	public static final String SEND_4_SUBBLINKS = "4";

	public static final String SEND_5_SUBBLINKS = "5";
	public static final String SEND_6_SUBBLINKS = "6";
	public static final String SEND_7_SUBBLINKS = "7";
	public static final String SEND_8_SUBBLINKS = "8";
		
	// *** Konstanten für Unterklassen ***

	// Antworten
	protected static final String EOL 					= "\r\n>";
	protected static final String SOL 					= "\r\n";
	protected static final String CR 						= "\r";
	
	// Allgemeine Konfigurationsabfragen
	protected static final String CONFIG				= "Config?";
	protected static final String RESPONSE_END 			= "\r\n>";
	protected static final String ACK						= "\r\nACK\r\n";
	protected static final String NACK1					= "NACK1\r\n";
	protected static final String NACK2					= "NACK2\r\n";
	protected static final String NACK3					= "NACK3\r\n";
	protected static final String BUSY					= "BSY...ACK\r\n";	// bsy... deutet darauf hin, die Senderate auf Default zu reduzieren
	protected static final String RESET_TO_DEFAULT	    = "Default";	// Zurücksetzen auf Default
	
	// Blink commandos
	protected static final String CFG_CMD_BLINK_INTERVALL = "BInt ";
	protected static final String CFG_CMD_SUB_BLINKS      = "Sub ";		// Default 3 
	protected static final String CFG_CMD_BLINK_TEL       = "DBlk ";		// 0 = Enable, 1 = Disable
	protected static final String CFG_CMD_DATA_BLINK_INTERV = "DInt ";	// 0 = Enable , 1 = Disable
	protected static final String CFG_CMD_SW_EV_TRIGGER   = "SCfg ";	// 0 = Disable, 1 = Enable and 2 = Reset with every Switch Event
		
	// Data send Commandos
	protected static final String SEND_LONG_DATA = "DataL ";				// must 22 ASCII 1-9 A-F  can be without EOL
	protected static final String SEND_MEDIUM_DATA = "DataM ";			// can be without EOL
	protected static final String SEND_SHORT_DATA = "DataS ";				// can be without EOL
	
	// Additional commandos
	protected static final String QUERY_TAG_ID = "ID?";					// returns TagId
	protected static final String SET_POWER_STAGE = "Power ";			// set Power
	
	protected static final String DEVICE_CONFIG_KEY = "io.24730.device";
	
    String komplResponse;
    
	boolean working_on_async;
	
	public WherenetTagIOAdapter() {
		super(log);
	}

	/**
	 * create command out of command-string and an Data string
	 * @param CMD
	 * @param Data
	 * @return byte[] comand to send to tag
	 */	
	public byte[] createCommand(String CMD, String Data) {
		StringBuffer cmd = new StringBuffer(CMD);
		cmd.append(Data);
		cmd.append("\r");
		
		return cmd.toString().getBytes();
	}
    
    /**
     * Get configuration data stored in Whernet Tag
	 * @return a String consisting of the configuration data of the WhernetTag
     */
    public String getConfigData() throws IOException {
		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand(CONFIG,"");
		byte[] receivecmd = writeCommand(sendcmd);
		String TagData = new String(receivecmd);
		
		TagData = TagData.substring(2, TagData.length() - 3);
		
		if (log.isTraceEnabled())
			log.trace("Whernet Tag Configuration is : \r\n" + TagData);
			
		return TagData;
	}

    
    /**
    * Initialisierungsroutine des WherenetTags *
    */    
    public void init(Properties properties) throws Exception {
		setResponseTimeout(1000);
		try{
        	CommPortIdentifier portId 
				= CommPortIdentifier.getPortIdentifier(properties.getProperty("io.24730.device"));
           
            SerialPort serialPort = (SerialPort) 
				portId.open("24730", 5000);

			new SerialPortConfig(properties).configure(serialPort, "io.24730.device");

        	serialPort.enableReceiveTimeout(100);
        
            setInputStream(serialPort.getInputStream());
            setOutputStream(serialPort.getOutputStream());
        }
        catch(Exception ex) {
        	log.error("runs during open serial connection into", ex);
        	Properties event =  WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
        		5, new String[]	{"24730: Could not open device"} );
        	Main.eventQueue.add(event);
			throw ex;
        }
        
		startReading();
        
		// Konfigurationsbefehle laden
        setConfigData(properties);
        
		//Waiting for Reset
		Thread.sleep(800);
		
		getConfigData();	//prüft ob alle Daten ordentlich gespeichert wurden
		
		log.trace("init() done");
   	}

	/**
	* Binärdaten in einen ASCII-Hex-String wandeln
	*/
	public String makeStringOutOfHexArray( byte[] data) {
	String convertedData = null;
	
	byte[] tempdata = new byte[2 * data.length];
	int j = 0;
	 
	 for (int i = 0 ; i < data.length; i++ ) {
	
	   tempdata[j] = (byte) (tempdata[j] | ((data[i] & 0x000000F0) >> 4));
					
	   if ( tempdata[j] > 9 )
		 tempdata[j] += 0x37;
	   else
		 tempdata[j] += 0x30;
	
	   j++;
		
	   tempdata[j] = data[i];							 
	   tempdata[j] = (byte) (tempdata[j] & 0x0000000F);							
	   if (tempdata[j] > 9)
		 tempdata[j] += 0x37;
	   else
		 tempdata[j] += 0x30;
		j++;
			
   }
	convertedData = new String(tempdata);
	return convertedData;
   }
						
	/**
     * Get Tag Id
     */
    public String queryTagId() throws IOException {
    	
		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand( QUERY_TAG_ID, "");
		byte[] receivecmd = writeCommand(sendcmd);
		String TagId = new String(receivecmd);
	
		TagId = TagId.substring(2, TagId.length() - 3);
		
		if(TagId.startsWith(SOL) && TagId.endsWith(EOL)) {				
			System.out.println("die Positive Bestätigung kam an");
		} else {
			System.out.println("Die positive Bestätigung kam nicht an");
     	}
    	return TagId;
	}

	/**
	* Set to default
	*/
	public boolean resetTagToDefault() throws IOException {

		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand( RESET_TO_DEFAULT, "");
		byte[] receivecmd = writeCommand(sendcmd);
		String response_cmd = new String(receivecmd);
		
 		checkAnswer( receivecmd );
		if(response_cmd.startsWith(ACK)) {				
			System.out.println("die Positive Bestätigung kam an");
			return true;
		} else {
			System.out.println("Die positive Bestätigung kam nicht an");
			return false;
		}
	}

	/**
	 * Send long data to tag; a non-ACK answer is only logged
	 * @param data at most 11 bytes
	 */	
	 public void sendDataL(byte[] data) throws IOException {
		if (data.length > 11)
			throw new IllegalArgumentException("data too long: "+data.length);
		
		String dataS = makeStringOutOfHexArray(data);
		if (dataS.length() > 22)
			throw new IllegalArgumentException("Data too long: " +dataS.length());

		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand( SEND_LONG_DATA, dataS);
		
		if (log.isTraceEnabled())
			log.trace("Data to send through Wherenet Tag is: " + ByteUtils.toHexString(sendcmd));
		
		// Antwort bearbeiten
		try {
			checkAnswer(writeCommand(sendcmd));
		} catch (Exception ex) {
			log.warn("Response from WherenetTag differes from ACK: ", ex);
		}
	}
	
	/**
	 * Send medium data to tag
	 * @param data
	 * @return true if tag ACK's the command, else false
	 */	
	public boolean sendDataM(String data) throws IOException {
		
		if (data.length() > 4) { 
		
			if (log.isErrorEnabled())
				log.error("SendDataM Wherenet Tag data too long: " + data.length());
			return false;
		}
		
		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand( SEND_MEDIUM_DATA, data);
		byte[] receivecmd = writeCommand(sendcmd);
		String response_cmd = new String(receivecmd);
		System.out.println("ACK :" + ACK);
	    System.out.println("Antwort :" + response_cmd);
		if(response_cmd.startsWith(ACK)) {				
			System.out.println("die Positive Bestätigung kam an");
			return true;
		} else {
			System.out.println("Die positive Bestätigung kam nicht an");
			return false;
		}
	}
	
	/**
	 * Send short data to tag
	 * @param data
	 * @return true if tag ACK's the command, else false
	 */	
	public boolean sendDataS(String data) throws IOException {
		
		if (data.length() > 1) { 
		
		   if (log.isErrorEnabled())
		     log.error("SendDataS Wherenet Tag data too long: " + data.length());
			return false;
		}
		
		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand( SEND_SHORT_DATA, data);
		byte[] receivecmd = writeCommand(sendcmd);
		String response_cmd = new String(receivecmd);
	  
		if(response_cmd.startsWith(ACK)) {				
			return true;
		} 
		    return false;
	}
	
	/**
	 * Set Blink Rate Intervall of the tag
	 * @param blinkindex one of the BLINK_INT_* values
	 * @return true if tag ACK's the command, else false
	 */	
	public boolean setBlinkRate(String blinkindex) throws IOException {
	    
	    //cmd an writeCommand() übergeben
	    byte[] sendcmd = createCommand( CFG_CMD_BLINK_INTERVALL, blinkindex);
	    byte[] receivecmd = writeCommand(sendcmd);
	    checkAnswer( receivecmd );
	    String TagData = new String(receivecmd);
	    
	    if(TagData.startsWith(ACK)) {				
	        return true;
	    } 
	    return false;
   	}

	/**
	 * Set in init-file defined configuration parameters to the tag
	 */	
	public void setConfigData(Properties properties) {
		int i;
		int spacePosition;
		String cmd, data;		
		
		String[] initArgs = ConfigParserUtil.getStringArray(properties, "io.24730.init" );
		
		//cmd und data an writeCommand() übergeben
		byte[] sendcmd;
		byte[] receivecmd;

		try {
			for (i = 0; i < initArgs.length; i++) {
				// determine the position of the first blank
				if 	(initArgs[i].indexOf(" ", 0) > 0){
					spacePosition=initArgs[i].indexOf(" ", 0);
					
					cmd =  initArgs[i].substring(0, spacePosition);
					data = initArgs[i].substring(spacePosition, initArgs[i].length());				
					sendcmd = createCommand(cmd, data);
					receivecmd = writeCommand(sendcmd);
					
					if (log.isTraceEnabled())
						log.trace("Preparing entry: "+i+" command is: " + cmd + " value is: " + data +"");
						
					checkAnswer( receivecmd );
				}
				else
				{
					log.error("parameters were not correct\r\n" + initArgs[i]);
				}
			}
		 }
		catch(IOException ex) {
			log.error("setConfigData() runs into",ex);
		}
	}

	/**
	 * Set RF Power to the tag
	 * @param stage default is 0 (2 dBm)
	 * @return true if tag ACK's the command, else false
	 */	
	public boolean setRFPower(String stage) throws IOException {
	    //cmd an writeCommand() übergeben
	    byte[] sendcmd;
	    byte[] receivecmd;
	    sendcmd = createCommand( SET_POWER_STAGE, stage);
	    receivecmd = writeCommand(sendcmd);
	    String TagData = new String(receivecmd);
	    checkAnswer( receivecmd );
	    
	    if(TagData.startsWith(ACK)) {				
	        return true;
	    } 
	    return false;
	}
	
	/**
	 * Set number of Sub Blinks to the tag; after blinkinterval
	 * @param subblinkindex default is 3 (3 sub blinks)
	 * @return true if tag ACK's the command, else false
	 */	
	
	public boolean setSubBlinkRate(String subblinkindex) throws IOException {

		//cmd an writeCommand() übergeben
		byte[] sendcmd = createCommand( CFG_CMD_SUB_BLINKS, subblinkindex);
		byte[] receivecmd = writeCommand(sendcmd);
		String TagData = new String(receivecmd);
		checkAnswer( receivecmd );

		if (TagData.startsWith(ACK)) {
			return true;
		}
		return false;
	}
 
    protected void asyncResponse(byte[] response) {
        String str = new String(response);
		komplResponse += str;
        
		if (ByteUtils.toString(response).indexOf("0A") != -1 ){// EOL 0D 0A 3E
			working_on_async = true;
			System.out.println(komplResponse);
        }
    }
    
    protected boolean isAsyncResponse(byte[] data) {
		if (!waitingForResponse) {	// da weder getConfig oder getLED gesendet wurde muß das ein asyn Response sein
			working_on_async = true;
            return true;
        }
        return false;
    }
    
    /** *****************************************************************************
     * Response String aus gelesenen Bytes zusammenbauen
     * 
     * @param out
     * @return true if response is complete
     * @throws IllegalStateException if there is no response buffer
     */
	 
    protected boolean isResponseComplete(ByteArrayOutputStream out)	throws IllegalStateException {
	  if (response == null) {
			throw new IllegalStateException("no response buffer found");
		}
		
		// EOL, also auf der Suche nach 0d/0a/3e
		response.toString();
		String testus = response.toString();
		if (testus.endsWith(EOL)){
			return true;
		}
		return false;
	}
	
	private void checkAnswer( byte[] answer ) throws IOException {
		String resp = new String(answer);
		if (log.isTraceEnabled())
			log.trace("Tag Answer is: " + resp + " /r/n");
			
		if (! resp.startsWith(ACK)) {
			log.warn("Answer differs from ACK. Answer is : " + resp + " /r/n");
			}
	}
	
}
