package de.seldelia.infoman.impl.update;

import de.seldelia.eventbase.EventPayload;
import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.VersionUtil;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.file.FilePermissionUtil;
import de.seldelia.infoman.io.linux.file.SymbolicLinkUtil;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;
import de.seldelia.util.io.PatternFilenameFilter;
import de.seldelia.util.text.TextUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * class for update the infoman and softwarearchive
 */
public final class InfomanUpdateUtil {
    
	/**
	 * logger
	 */
	private static final Log log = LogFactory.getLog(InfomanUpdateUtil.class);
        
    /**
     * key to identify the serial number in boot message
     */
    protected static final String SERIAL_NUMBER_KEY = "sn";
        
    /**
     * key to identify the configuration filename in boot message
     */
    protected static final String CONFIGURATION_FILENAME_KEY = "configFile";
        
    /**
     * key to identify the software version in boot message
     */
    protected static final String SOFTWARE_VERSION_KEY = "sw";
        
    /**
     * key to identify the software build time in boot message
     */
    protected static final String SOFTWARE_BUILD_DATE_KEY = "swBuild";
        
    /**
     * key to identify the subversion version (software) in boot message
     */
    protected static final String SOFTWARE_REVISION_KEY = "svn";
    
    /**
     * key to identify the hardware platform in boot job message 
     */
    protected static final String HARDWARE_PLATFORM_KEY = "arch";
    
    /**
     * key to identify the hashcode / checksum of the configuration 
     * information in boot message
     */
    protected static final String CONFIGURATION_HASHCODE_KEY = "config";
    
    /**
     * key to identify the hashcode / checksum of the local configuration 
     * information in boot message
     */
    protected static final String LOCAL_CONFIGURATION_HASHCODE_KEY = "local-config";
        
    /**
     * key to identify the hashcode / checksum of the aclhash 
     * information in boot message
     */
    protected static final String ACL_HASHCODE_KEY = "aclhash2";
        
    /**
     * kernel version key to get kernel version from boot informations.
     */
    protected static final String KERNEL_KEY = "k";
    
    /**
     * key to identify the hardware serial number in boot message
     */
    protected static final String HARDWARE_SN_KEY = "hwSN";
    
    /**
     * key to identify the powermanagement version in boot message
     */
    protected static final String POWERMANAGEMENT_VERSION_KEY = "pm";
    
    /**
     * key to identify the root filesystem version in boot message
     */
    protected static final String ROOTFS_VERSION_KEY = "rootfs";
        
    /**
     * key to identify the java vm version in boot message
     */
    protected static final String JAVA_VERSION_KEY = "java";
        
    /**
     * key to identify the modem firmware in boot message
     */
    protected static final String MODEM_FIRMWARE_VERSION = "modemFW";
        
    /**
     * key to identify the mifare card reader firmware in boot message
     */
    protected static final String MIFARE_FIRMWARE_VERSION = "cardreader";
    
    /**
     * key to identify the simcard number in boot message
     */
    protected static final String SIMCARD_NUMBER = "simcNo";
    
    /**
     * key to identify IMSI in boot message
     */
    protected static final String IMSI = "imsi";
    
    /**
     * key to identify IMEI in boot message
     */
    protected static final String IMEI = "imei";
    
    /**
     * key to identify GPS hardware firmware
     */
    protected static final String GPS_FIMRWARE = "gpsFW";
    
    /**
     * key to identify modem type 
     */
    protected static final String MODEM_TYPE = "modemT";
    
    /**
     * This holds the firmware file size in bytes, not a version string.
     */
    protected static final String WIFI_FIRMWARE = "wifiFirm";

    /**
     * identify the MAC address of the wlan controller in boot message
     */
    protected static final String WIFI_MAC = "wifiMAC";
    
    /**
     * identifier of the filename for the normal infoman configuration
     */
    protected static final String INFOMAN_CONFIGURATION_FILENAME = "infoman.properties";
    
    /**
     * identifier of the filename for the local infoman configuration
     */
    protected static final String INFOMAN_LOCAL_CONFIGURATION_FILENAME = "infoman-local.properties";
    
    /**
     * logical absolute path to the configuration files. This logical path is
     * usually soft-linked to the real configuration files.
     * todo : abstract to OS
     */
    protected static final String INFOMAN_CONFIGURATION_PATH = "/home/infoman/";
    
    protected static final String INFOMAN_LOG_FILES = "infoman.log*";

    /**
     * filename of compressed logfile
     */
    protected static final String COMPRESSED_LOG_FILE = "infoman.all.log.gz";
    
    /**
     * filename of compressed debug logfile
     */
    private static final String COMPRESSED_DEBUG_LOG_FILE = "infoman-debug.all.log.gz";

    /**
     * absolute names for INFOMAN_LOG_FILES
     */
    protected static final String INFOMAN_LOG_FILES_FULLPATH = INFOMAN_CONFIGURATION_PATH + INFOMAN_LOG_FILES;

    /**
     * absolute names for INFOMAN_LOG_FILENAME
     */
    protected static final String INFOMAN_LOG_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH + COMPRESSED_LOG_FILE;

    /**
     * Resolves to /home/infoman/infoman.properties.
     */
    protected static final String INFOMAN_CONFIGURATION_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH + INFOMAN_CONFIGURATION_FILENAME;

    /**
     * Resolves to /home/infoman/infoman-local.properties.
     */
    protected static final String INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH + INFOMAN_LOCAL_CONFIGURATION_FILENAME;

    /**
     * Member to store current update to controll running updates.
     */
    private static InfomanUpdateTask currentInfomanUpdate;
    
	/**
	 * common prefix for the "infoman files"-filenames: <code>{@value}</code>
	 */
	private static final String INFOMAN_FILE_LIST_PREFIX = "infoman-files-";
	
	/**
	 * common suffix for the "infomanfiles"-filenames: <code>{@value}</code>
	 */
	private static final String INFOMAN_FILE_LIST_SUFFIX = ".lst";
                
    /**
     * The default installation directory.
     */
    protected static final String DEFAULT_INFOMAN_DIRECTORY = "/home/infoman";
    
    /**
     * Standard Beginning of path for symbolic Links, that should be follow by the update methods.
     */
    protected static final String INFOMAN_ETC_DIR ="/etc/";
    
    /**
     * Name (with absolute path) of the script that has his executed after a update.
     */
    public static final String INFOMAN_POSTINSTAL_SCRIPT ="/tmp/infomanPostInstall.sh";
        
	/**
	 * identifier of the MD5 checksum file: <code>{@value}</code>
	 */
	public static final String UPDATE_CHECKSUM_FILE = "/tmp/update-files.md5";
	
	/**
	 * identifier of the file with the list of (unpacked) files to update: <code>{@value}</code> 
	 */
	public static final String UPDATE_FILE_LIST = "/tmp/files";
	
	/**
	 * identifier of the file that prevent reboot the infoman: <code>{@value}</code>
	 */
	public static final String INFOMAN_PREVENT_REBOOT = "/tmp/preventReboot";
	
	/**
	 * identifier of the configuration hash key: <code>{@value}</code>
	 */
	public static final String INFOMAN_CONFIGURATION = "infoman";
	
	/**
	 * identifier of the local configuration hash key: <code>{@value}</code>
	 */
	public static final String INFOMAN_LOCAL_CONFIGURATION = "infoman-local";
	        
    private static boolean scriptExecDone = false;
        
	private static final String INFOMAN_LOG_DIR = "/var/log/";
    /**
     * Resolves to /var/log/infoman.all.log.gz, the file the compress script is expected to
     * produce.
     */
    private static final String COMPRESSED_TEMP_LOG_FILE = INFOMAN_LOG_DIR + COMPRESSED_LOG_FILE;
	private static final String COMPRESSED_TEMP_DEBUG_LOG_FILE = INFOMAN_LOG_DIR + COMPRESSED_DEBUG_LOG_FILE;
	
	/**
	 * Member to access the network parameters.
	 */
	static NetUtil netUtil = new NetUtil();
        
    protected ExecService execService;

    /**
     * All members are static, so no instance is ever needed.
     */
    private InfomanUpdateUtil() {}

    /**
	 * Creates the boot message and adds it to the event queue.
	 * @param configuration infoman configuration properties
	 */
	public static void createBootMessage(Properties configuration) {
			
		Map infos = getInformations(configuration);

		//infos to Event
		Collection keyValuePairs = new ArrayList();
		// Each entry becomes "key=value", and a null value is written as "key=null". The HashMap
		// gives no fixed parameter order.
		Iterator it = infos.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			keyValuePairs.add( new StringBuffer().append(entry.getKey())
					.append("=").append(entry.getValue()).toString());
		}
		try {
			// Uptime is fetched separately, so if it fails the boot message is still sent without
			// it.
			InfomanEnvInformation envInfo = (InfomanEnvInformation)
					InfomanIOUtil.getSharedInstance().getServiceImpl(
							"infoman.service.envinfo");
			keyValuePairs.add(
					new StringBuffer()
						.append("Uptime=")
						.append(envInfo.getUptime().getUptime())
						.toString());
		} catch (Exception ex) {
			log.error("runs into ", ex);
		}
		
		Object[] objArr = keyValuePairs.toArray();
		String[] params = new String[objArr.length];
		// The parameters must be a String[], so the collected Objects are copied into one.
		System.arraycopy(objArr, 0, params, 0, objArr.length);
		
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
				25, params);
		WwtEventBuilder.getSharedInstance().addHardwareSerialNumber(event);
		Main.eventQueue.add(event);        
	}
	
    /**
     * create a new soft-link for INFOMAN_CONFIGURATION_FILENAME.
     * If this link already exists this connection is removed.
     * The real filename is located in example at : /home/infoman/config/serialnumber-infoman.properties
     * The symoblic link is located in example at : /home/infoman/infoman.properties
     * @param configFile the absolute path to the real configuration file.
     * @param configLink the logical path (relative to this directory) of the 
     *                        configuration file (INFOMAN_CONFIGURATION_FILENAME) 
     * @throws java.lang.Exception 
     */
    public static void createConfigurationLink(String configFile, String configLink)
    		throws Exception {
    	log.trace("createConfigurationLink");
        
        // This deletes the old link and its target file first. If the old link cannot be read, an
        // exception propagates and the new link is not created.
        removeOldConfigLink(configLink);
        SymbolicLinkUtil.create(new File(configLink), new File(configFile));
    }

    /**
     * Cleanup files, created during update.
     */
    public static void deleteUpdateUtilityFiles() {
        // deleteQuietly ignores missing files, so this can run whether or not an update created
        // them.
        FileUtils.deleteQuietly(new File(INFOMAN_POSTINSTAL_SCRIPT));
        FileUtils.deleteQuietly(new File(INFOMAN_PREVENT_REBOOT));
        FileUtils.deleteQuietly(new File(UPDATE_CHECKSUM_FILE));
        FileUtils.deleteQuietly(new File(UPDATE_FILE_LIST));
    }

    /**
	 * compress a logfile
	 * @return true if compressing script has been executed
	 * @throws Exception
	 */
	public static boolean executeCompressScript() throws Exception {
    	try {
    		// The flag is cleared first so that a failing run returns false and the getCompressed
    		// accessors refuse to hand out files from an earlier run.
    		if(scriptExecDone) scriptExecDone = false;

        	final String template = InfomanMain.getConfiguration().getProperty(
        			"main.download.compressLogfilesTemplate", 
        			"/download/compressLogfiles.sh");
	    	final File tempFolder = TemplateUtil.createTempFolder();
	    	final File file = new File(tempFolder, "compressLogfiles.sh");
	    	final OutputStream out = new FileOutputStream(file);
	    	TemplateUtil.writeTemplate(out, template, null);
	    	out.flush();
	    	out.close();

			FilePermissionUtil fileUtil = new FilePermissionUtil(file);
			fileUtil.setExecutable(true);

			ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
			// executeBlocking waits until the script ends, so the compressed files exist by the
			// time the flag is set.
			exec.executeBlocking(new String[] {"sh", file.getPath()});
			
			scriptExecDone = true;
    	} catch(Exception e) {
    		log.error("executeCompressScript() runs into", e);
    	}
		
		// Exceptions are logged, not thrown, so a failure shows up only as a false return value.
		return scriptExecDone;
	}

    	/**
	 * Devices (linux) need sometime a post-install script
	 * to activate current configuration.
	 * @return the output of the script
     * @throws java.lang.Exception 
	 */
	public static String executePostInstallScript() throws Exception {
		
		ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
				.getServiceImpl("infoman.service.exec");
		
		ExecService.Response response =
				exec.executeResponse(new String[] {"sh", INFOMAN_POSTINSTAL_SCRIPT});
		
		StringBuffer strBuffer = new StringBuffer();
			
		strBuffer.append("StdOut:");
		strBuffer.append(response.getStd());
		strBuffer.append("\nStdErr:");
		strBuffer.append(response.getErr());
		
		return strBuffer.toString();		
	}

	/**
     * extract a software archive.
     * @param softwareArchive a tared an gzipped software archive.
     * @throws java.lang.Exception 
     */
    public static void extractSoftwareArchive(File softwareArchive)
    		throws Exception {
    	ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
    		.getServiceImpl("infoman.service.exec");

    	// The archive is extracted relative to the filesystem root, so its entry paths overwrite
    	// installed files in place. A nonzero exit code throws with the tar stderr.
    	ExecService.Response response = exec.executeResponse(
                new String[] {"tar", "--directory=/", "-xzf",
    			softwareArchive.getAbsolutePath()});

		if(response.getExitCode() != 0){
			throw new Exception(
					new StringBuffer().append("unexpected exitCode during extract software: ")
						.append(response.getErr()).toString());
		}
    }

    /**
     * return the absolute path.
     * @param fileName the filename giving as absolute or relative path.
     * @return the absolute path
     */
    public static String getAbsolutePath(String fileName){
        log.trace("getAbsolutePath");
        /* if the fileName is an absolute path return it. Otherwise considering
         * it as relative path to the INFOMAN_CONFIGURATION_PATH.
         */
        if(!isAbsolutePath(fileName)){
            // Only the two accepted prefixes count as absolute. Any other string, even one
            // starting with "/", gets the prefix. For example, "config/x.properties" becomes
            // "/home/infoman/config/x.properties".
            fileName = new StringBuffer().append(INFOMAN_CONFIGURATION_PATH ).append(fileName).toString();
        }
        if(log.isTraceEnabled()){
            log.trace(new StringBuffer().append("fileName: '").append(fileName).append("'").toString());
        }
        return fileName;
    }
	
    /**
     * get the checksum (as a string) for a file.
     * @param file the filename of the file the checksum should be calculated  for.
     * @param type type of the checksum. Allowed are: "md5", "sha1" and "sha-1"
     * @return the checksum of this file in a predefined format
     * @throws java.io.IOException 
     */
    public static String getChecksum(String file, String type)
    		throws IOException {
		try{
            ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
            		.getServiceImpl("infoman.service.exec");
            
            // The tool name is the normalised type plus "sum": "SHA-1" becomes "sha1sum" and "md5"
            // becomes "md5sum". Any other type throws IllegalArgumentException, which the second
            // catch converts to IOException.
            ExecService.Response response = exec.executeResponse(
                            new String[] {
							new StringBuffer().append(getChecksumType(type)).append("sum")
								.toString(), file});
            if(response.getExitCode() != 0){
            	throw new IOException(new StringBuffer().append("can't calculate checksum: ")
                    .append(response.getErr()).toString());
            }
            
            // The tool prints "<hex>  <filename>", so the first whitespace-separated token is the
            // checksum. Empty output throws NoSuchElementException, which is rethrown as
            // IOException.
            return new StringTokenizer(response.getStd()).nextToken();
		} catch (IOException ex) {
			log.error("getChecksum() runs into", ex);
			throw ex;
		} catch (Exception ex) {
			log.error("getChecksum() runs into", ex);
			throw new IOException(ex.getMessage());
		}
    }
    
	/**
	 * get the checksum for the given keys.
	 * All keys are taken into the calculation of the checksum.
	 * @param keySet all keys (without sorting)
	 * @param checkSumType type of the checksum. e.g.: SHA1 or MD5
	 * @return the checksum of the keys as hex string, or "error" if the type is unknown.
	 * @throws java.lang.Exception 
	 */
	public static String getChecksum(Set keySet, String checkSumType)
		throws Exception {
			
		// The keys are sorted so that the digest does not depend on the Set's iteration order.
		// Every key must be a String, or the cast below throws ClassCastException.
		Object[] keys = keySet.toArray();
		
		// sort the keys by 'natural order'
		Arrays.sort(keys);
		
		byte[] password = {0};
	
		MessageDigest md;
			
		try {
			// An unknown algorithm name makes this method return the literal "error" instead of
			// throwing. getACLAllowedContentHash passes "SHA1" or "MD5", both of which
			// MessageDigest accepts.
			md = MessageDigest.getInstance(checkSumType);	
		} catch (NoSuchAlgorithmException ex) {
			log.error("getChecksum() runs into", ex);
			return "error";
		}
	
		for (int i=0; i<keys.length; i++) {
			// The keys are fed in one after another without separators, using the platform default
			// charset.
			md.update(((String) keys[i]).getBytes());
		}
	
		password = md.digest();
					
		// convert the checksum bytes to a string
		return ByteUtils.toHexString(password);
	}
          
    /**
     * get the checksum with type.
     * @param filename the filename of the file the checksum should be calculated  for.
     * @return the returned string will be of the form 'type:checksum'
     * @throws java.lang.Exception 
     */
    public static String getChecksumStr(Properties configuration, String filename) throws Exception {
        
        String checksumType = configuration.getProperty( 
                "infoman.update.config.hashCodeType");
        String checksum = getChecksum(filename, checksumType);
        // The prefix is the configured alias in upper case, not the normalised type. For example,
        // "sha-1" gives "SHA-1:<hex>". A missing property makes getChecksum fail with IOException.
        return new StringBuffer().append(checksumType.toUpperCase()).append(":").append(checksum).toString();
    }
	
    /**
     * @return the filehandle of this unique filename to send logdata.
     * @throws java.lang.Exception 
     */
    public static File getCompressedDebugLogfile() throws Exception{
    	// This is valid only after executeCompressScript has succeeded in this process. The
    	// returned file is /var/log/infoman-debug.all.log.gz.
    	if(!scriptExecDone) throw new Exception(new StringBuffer()
			.append('\'').append(COMPRESSED_DEBUG_LOG_FILE)
			.append("' doesn't exists! Execute compress script for create this!!!")
			.toString());
    	
    	return new File( COMPRESSED_TEMP_DEBUG_LOG_FILE );
    }

    /**
     * @return the filehandle of this unique filename to send logdata.
     * @throws java.lang.Exception 
     */
    public static File getCompressedLogfile() throws Exception{
    	// This is valid only after executeCompressScript has succeeded in this process. The
    	// returned file is /var/log/infoman.all.log.gz.
    	if(!scriptExecDone) throw new Exception(new StringBuffer()
			.append('\'').append(COMPRESSED_LOG_FILE)
			.append("' doesn't exists! Execute compress script for create this!!!")
			.toString());
    	
    	return new File( COMPRESSED_TEMP_LOG_FILE );
    }

    /**
     * get all filenames of the current infoman version.
     * @return a list of all filenames of the current infoman (including the filename of the filelist itself).
     * @throws java.io.IOException 
     */
    public static Set getCurrentInfomanFilenames() throws IOException {
    	VersionUtil versionUtil = new VersionUtil();
    	
    	versionUtil.load(InfomanMain.class); 

    	String infomanFilelistFilename = 
    		new StringBuffer().append(INFOMAN_FILE_LIST_PREFIX)
    			.append(versionUtil.getImplVersion()).append(INFOMAN_FILE_LIST_SUFFIX).toString();
        // The name is relative, so the list file is looked up in the working directory as
        // "infoman-files-<implVersion>.lst".
        File infomanFilelist =  new File(infomanFilelistFilename);
    	Set infomanFiles = new HashSet();
        BufferedReader reader = new BufferedReader(new FileReader(infomanFilelist));
        String filename;
        do{
            filename = reader.readLine();
            if(filename != null){
                infomanFiles.add(filename);
            }
            }while (filename != null);
        // An empty list aborts here, so removeOldVersions excludes nothing and deletes no matching
        // files.
        if(infomanFiles.isEmpty()){
            throw new IOException("infoman filelist is empty. Delete aborted");
        }
        /*
         * Last but not least: Add the filename of the filelist itself to the
         * list of infoman files.
         */
        infomanFiles.add(infomanFilelistFilename);
        return infomanFiles;
    }
    
    /**
     * Handle installation of Infoman software package. 
     * @param payload package data and properties 
     */
    public static void handlePayload(EventPayload payload) { 
    	
    	// Updates are refused unless infoman.update.acceptUpdates is set to true; it defaults to
    	// false.
    	if(!ConfigParserUtil.parseBoolean(InfomanMain.getConfiguration().getProperty(
                "infoman.update.acceptUpdates", Boolean.FALSE.toString()))) {
    		log.warn("server side updates are not enabled (see configuration)");
            return;
    	}

         if (!payload.getName().equals("InfomanSetup")) {
        	if(log.isWarnEnabled()) {
        		log.warn(
        			new StringBuffer().append("cannot handle unkown payload: ")
        				.append(payload).toString());
        	}
        	return;
        }

        // The payload bytes are parsed as a properties file. Properties.load on a stream reads
        // ISO-8859-1.
        ByteArrayInputStream in = new ByteArrayInputStream(payload.getPayload());
        Properties infomanSetup = new Properties();
        
        try {
            infomanSetup.load(in);
        } catch(IOException ex) {
            log.error("runs during read payload properties into", ex);
            return;
    	}
        
        // A missing "action" reads as "none" and ends in the warning branch.
        if (infomanSetup.getProperty("action", "none").equals("send configuration")) {
        	sendConfiguration(InfomanMain.getConfiguration());
        } else if (infomanSetup.getProperty("action", "none").equals("send localConfiguration")) {
        	sendLocalConfiguration(InfomanMain.getConfiguration());
        } else if (infomanSetup.getProperty("action", "none").equals("update")) {
        	startInfomanUpdate(infomanSetup, InfomanMain.getConfiguration());
        } else {
            if (log.isWarnEnabled()) {
                log.warn(new StringBuffer().append("unkown eventpayload ").append(payload).toString());
            }
        }
    }
    
    /**
     * Returns <code>true</code> if the <code>fileName</code> parameter starts with the pathes that are 
     * developer accepted as absolute pathes.
     * @param fileName filename to check.
     * @return <code>true</code> if the <code>fileName</code> starts with an accepted absolute path.
     */
    public static boolean isAbsolutePath(String fileName){
    	if (fileName.startsWith(INFOMAN_CONFIGURATION_PATH) || 
                fileName.startsWith(INFOMAN_ETC_DIR)){
            log.trace("isAbsolutePath(String): true");
            return Boolean.TRUE;
        }
        log.trace("isAbsolutePath(String): false");
        return Boolean.FALSE;
    }
    
    /**
     * Check for existence of a file (named by {@value #INFOMAN_PREVENT_REBOOT}) at default location. 
     * @return boolean true if a update is in process.
     */
    public static boolean isPreventRebootExists() {
        // This is true for as long as the marker file exists.
        return (new File(INFOMAN_PREVENT_REBOOT).exists()) ? true : false;
    }

	/**
	 * Test if there is an InfomanPostInstall script:
	 * <code>{@value #INFOMAN_POSTINSTAL_SCRIPT}</code>.
	 * @return <code>true</code> if the script is there
	 */
	public static boolean postInstallScriptExists() {
        return (new File(INFOMAN_POSTINSTAL_SCRIPT).exists()) ? true : false;
	}
    
    /**
     * remove old software files. All files in DEFAULT_INFOMAN_DIR that are
     * *.jar, *.so or *.lst - files and that are not part of the current
     * implemenetation will be deleted. This are especially old version of
     * jar-files and the filelist.
     */
    public static void removeOldVersions() {
        if(!isRemoveOldVersionsEnabled()){
            return;
        }
        PatternFilenameFilter filter = new PatternFilenameFilter();
        filter.addInclude("*.so");
        filter.addInclude("*.jar");
        filter.addInclude("*.lst");
        try{
            // The exclusions are set before listing. If the current file list cannot be read, the
            // catch below ends the method with nothing deleted.
            filter.addExclude(getCurrentInfomanFilenames());
            // listFiles returns null when the directory is missing; the resulting exception is
            // caught and logged.
            File[] oldInfomanFiles = (new File(DEFAULT_INFOMAN_DIRECTORY)).listFiles(filter);
            for(int index=0; index<oldInfomanFiles.length; index++){
                if(log.isTraceEnabled()){
                    log.trace(new StringBuffer().append("removeOldVersions() delete ")
                        .append(oldInfomanFiles[index].getName()).toString());
                }
                oldInfomanFiles[index].delete();
            }
        }catch (Exception ex) {
            log.error("removeOldVersions() runs into", ex);
        }
    }
    
  /*
     * Events - senders.
    */

    /**
     * Send configuration as event-payload
     * @param configuration Infoman configuration
     */
    public static void sendConfiguration(Properties configuration) {
        sendConfiguration(configuration, INFOMAN_CONFIGURATION_FILENAME_FULLPATH, 30);
    }

    /**
   	* Send local configuration as event payload
     * @param configuration Infoman configuration
     */
    public static void sendLocalConfiguration(Properties configuration) {
        sendConfiguration(configuration, INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH, 29);
    }
    
  /*    
     * Update stuff  
 */
    
    /**
	 * start infoman update (in a separate thread)
	 * @param updateAction properties parsed from Event payload
	 * @param infomanConfiguration infoman configuration
	 */
	public static synchronized void startInfomanUpdate(Properties updateAction, Properties infomanConfiguration) {
		/* check action */
		if (!updateAction.getProperty("action", "none").equals("update"))
			throw new IllegalArgumentException("unkown update action");
		
		// The task is built and parsed before the id check, because that check needs the parsed
		// id. A task discarded as a duplicate has still been parsed.
		InfomanUpdateTask update = new InfomanUpdateTask();
		update.setUpdateResourceURL(InfomanMain.getRTSEndpoint().getURL("update"));
		update.parse(updateAction, infomanConfiguration);
		
		// A request with the same id as an unfinished task is ignored. A different id cancels the
		// running task and starts the new one. Only when no task exists or the last one has
		// finished is the new task started directly.
		if (currentInfomanUpdate != null && !currentInfomanUpdate.isFinished()) {
			if (currentInfomanUpdate.getId() == update.getId()) {
				if (log.isTraceEnabled()) 
					log.trace(new StringBuffer().append("update is still running. id: ")
							.append(update.getId()).toString());
			} else if (currentInfomanUpdate.getId() != update.getId()) {
				currentInfomanUpdate.cancel();
				InfomanUpdateUtil.startUpdate(update);
			}
		}
		else {
			InfomanUpdateUtil.startUpdate(update);
		}
	}
	
	/**
	 * Start old InfomanSetup routine
	 * @param update installation data container
	 */
	public static void startUpdate(InfomanUpdateTask update) {
		// The field is assigned before the thread starts, so the next startInfomanUpdate call
		// already sees this task.
		currentInfomanUpdate = update;
		Thread updateThread = new Thread(DefaultThreadGroup.getSharedInstance(), 
				update);
		// A daemon thread does not keep the JVM alive if the program shuts down during an update.
		updateThread.setDaemon(true);
		updateThread.start();
	}
	
	/**
	 * Update configuration.
	 * @param configuration to save
     * @throws java.lang.Exception 
	 */
	public static void updateConfiguration(File configuration)
			throws Exception {
		updateConfiguration(configuration, INFOMAN_CONFIGURATION_FILENAME_FULLPATH);
	}
	
    /**
	 * add additional environment information.
	 * 
	 * @param infos
	 *            a map with the informations.
	 */
    protected static void addEnvInfo(Map infos) {

        // The two try blocks are separate so that a failing power service does not lose the
        // platform keys, and the reverse. Within the first block, a failure leaves all later keys
        // unset.
        try {
            InfomanEnvInformation envInfo = (InfomanEnvInformation) InfomanIOUtil
                    .getSharedInstance().getServiceImpl(
                            "infoman.service.envinfo");

            infos.put(HARDWARE_PLATFORM_KEY, envInfo.getCPUinfo().getProperty("Hardware"));
            infos.put(KERNEL_KEY, envInfo.getOSVersion());
            infos.put(HARDWARE_SN_KEY, netUtil.getAddress("eth0")); 

            infos.put(ROOTFS_VERSION_KEY, envInfo.getEnv()
                    .getProperty("rootfs.version"));
            infos.put(JAVA_VERSION_KEY, envInfo.getEnv()
                    .getProperty("javavm.version"));
        } catch (Exception ex) {
            log.error("runs during get platform information into", ex);
        }
        try {
            PowerManagement powerManagement = (PowerManagement) InfomanIOUtil
                    .getSharedInstance().getServiceImpl(
                            "infoman.service.power");
            infos.put(POWERMANAGEMENT_VERSION_KEY, powerManagement
                    .getVersion());
        } catch (Exception ex) {
            log.error("runs during get powermanagement version into", ex);
        }
    }
 
    /**
     * create a new symbolic link.
     * @param configuration the configuration file put behind the link.
     * @param linkAbsolutePath the absolute path to the symbolic link.
     * @throws java.lang.Exception 
     */
    protected static void createNewSymbolicLink(File configuration,
    		String linkAbsolutePath) throws Exception {
        log.trace("createNewSymbolicLink(...)");
        SymbolicLinkUtil.create(new File(linkAbsolutePath), configuration);
    }

    /**
     * get from a given value for a checksum type a valid type supported by the checksum tool.
     * @param checksumAlias one of theconfiguration aliases for a checksum type. Supported aliases are "sha1" and "sha-1" for the 
     * SHA-1 checksum type and "md5" for the MD5 cheksum type.
     * @return
     * <ul> 
     * <li>if checksumAlias = 'sha-1' the value 'sha1' will be returned: the checksum-tool name for 'SHA-1'</li>
     * <li>if checksumAlias = 'sha1' the value 'sha1' will be returned: the checksum-tool name for 'SHA-1'</li>
     * <li>if checksumAlias = 'md5' the value 'md5' will be returned: the checksum-tool name for 'MD5'</li>
     * </ul>
     */
    protected static String getChecksumType(String checksumAlias){
        // "SHA-1" and "sha1" both map to "sha1", and "MD5" maps to "md5". Anything else, such as
        // "sha256", throws IllegalArgumentException, and null throws NullPointerException.
        String alias = checksumAlias.toLowerCase();
        if(alias.equals("sha-1")){
            alias = "sha1";
        }
        if(!alias.equals("md5") && !alias.equals("sha1")){
            throw new IllegalArgumentException(
                    new StringBuffer().append("unkown checksum type: ")
                    .append(checksumAlias).toString());
        }
        return alias;
    }

/*
 * Static helper functions
 */
   /**
     * get necessary informations for the boot message.
 * @param configuration the Infoman configuration
 * @return boot message informations
 */
    protected static Map getInformations(Properties configuration) {
        
        //hold infomations
        Map infos = new HashMap();
        
        String serialNumber = configuration.getProperty("wwt.unitData.infomanSN");
        infos.put(SERIAL_NUMBER_KEY, serialNumber);
        VersionUtil versionUtil = new VersionUtil();
        // If loading fails, an "error" key is recorded, but the version keys are still put with
        // whatever the unloaded VersionUtil returns.
        try {
            versionUtil.load(InfomanMain.class);
        } catch (IOException ex) {
            infos.put("error", ex.getMessage());
        }
        infos.put(SOFTWARE_VERSION_KEY, versionUtil.getImplVersion());
        infos.put(SOFTWARE_BUILD_DATE_KEY, versionUtil.getBuildDate());
        infos.put(SOFTWARE_REVISION_KEY, versionUtil.getRepositoryVersion());
        
        addEnvInfo(infos);
        
                
        try {
            if(new File(DEFAULT_INFOMAN_DIRECTORY + "/" 
                    + INFOMAN_CONFIGURATION_FILENAME).exists()){
                String configChecksum = getChecksumStr(configuration, 
                        INFOMAN_CONFIGURATION_FILENAME_FULLPATH);
                infos.put(CONFIGURATION_HASHCODE_KEY, configChecksum);
            }
        } catch (Exception ex) {
            log.error("getInformations() runs during get configuration hash code into", ex);
        }
        
        try {
            if(SymbolicLinkUtil.isSymbolicLink(new File(
                        INFOMAN_CONFIGURATION_FILENAME_FULLPATH))){
                infos.put(CONFIGURATION_FILENAME_KEY, getLinkTarget(INFOMAN_CONFIGURATION_FILENAME_FULLPATH));
            }else{
                infos.put(CONFIGURATION_FILENAME_KEY, INFOMAN_CONFIGURATION_FILENAME_FULLPATH);
            }
        } catch (Exception ex) {
            log.error("getInformations() runs during get configuration filename into", ex);
        }
               
        // The local hash is absent when the file does not exist, and an empty string when its
        // checksum fails.
        if(new File(INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH).exists()){
            try {            
                String configChecksum = getChecksumStr(configuration, INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH);
                infos.put(LOCAL_CONFIGURATION_HASHCODE_KEY, configChecksum);
            } catch (Exception ex) {
                log.error("getInformations() runs during get configuration hash code into", ex);
                infos.put(LOCAL_CONFIGURATION_HASHCODE_KEY, "");
            }
        }
        /*
         * Calculate the ACL hashcode/checksum if enabled
         */
        if(ConfigParserUtil.parseBoolean(configuration.getProperty("auth.acl.sendChecksumInBootMessage", "true"))
                && ConfigParserUtil.parseBoolean(configuration.getProperty("auth", "false"))
                && ConfigParserUtil.parseBoolean(configuration.getProperty("auth.authorization", "false"))){
            try {
                // getChecksumType yields lower case here, so the value looks like "sha1:<hex>",
                // while getChecksumStr produces an upper-case prefix. An unsupported type throws
                // IllegalArgumentException, which is caught below and stored as "error".
                String aclCheckSumType = getChecksumType(StringUtils.trimToEmpty(
                        configuration.getProperty("auth.acl.contentChecksumType", "SHA1")));
                infos.put(ACL_HASHCODE_KEY,
                		new StringBuffer().append(aclCheckSumType).append(":")
                			.append(getACLAllowedContentHash(aclCheckSumType.toUpperCase())).toString());
            } catch (Exception ex) {
                log.error("getInformations() runs during get acl hash code into", ex);
                infos.put(ACL_HASHCODE_KEY, "error");
            }
        } 
        infos.put(MODEM_FIRMWARE_VERSION, itemToString(
                Main.blackboard.get("gsm.SWVersion")));
        infos.put(MIFARE_FIRMWARE_VERSION, 
        		new StringBuffer().append(itemToString(
                Main.blackboard.get("feig.sw-rev"))).append(" ctype: ")
        		.append(itemToString(configuration.getProperty("mifare.card.type"))).toString());
        infos.put(SIMCARD_NUMBER, itemToString(
                 Main.blackboard.get("gsm.CCID")));
        infos.put(IMSI, itemToString(Main.blackboard.get("gsm.IMSI")));
        infos.put(IMEI, itemToString(Main.blackboard.get("gsm.IMEI")));

        infos.put(GPS_FIMRWARE, itemToString(Main.blackboard.get("gps.softwareVersion")));

        infos.put(MODEM_TYPE, itemToString(Main.blackboard.get("gsm.ModelID")));
        
		File libertasFile = new File("/lib/firmware/libertas_cs.fw");
		// new File never returns null, so this key is always put. The value is the file size in
		// bytes, and 0 when the file is missing.
		if (libertasFile != null) infos.put(WIFI_FIRMWARE, Long.toString(libertasFile.length()));
        
		try {
			infos.put(WIFI_MAC, itemToString(netUtil.getAddress("eth1")));
		} catch (IOException ex) {
			log.error("getInformations runs into:", ex);
		}        
        return infos;
    }

    /**
	 * return the target where the linkFileName points to.
	 * @param linkFilename link filename
	 * @return the filename the link references to
	 * @throws java.lang.Exception if troubled
	 * @throws java.io.FileNotFoundException the original file
	 */
	protected static String getLinkTarget(String linkFilename)
		throws Exception, FileNotFoundException {
		File link = new File(linkFilename);
		File target = SymbolicLinkUtil.readlink(link);
		// Only the last name component is returned. For example, a link to
		// /home/infoman/config/sn-infoman.properties yields "sn-infoman.properties", and any
		// caller that wraps it in a File resolves it against the working directory.
		return target.getName();
	}
        
    /**
     * get the hashcode for the currently active acl.
     * @return the Hashcode of the acl.
     * @param checkSumType the type of the checksum as a string.
     * @throws java.lang.Exception if anything is going wrong
     */
    private static String getACLAllowedContentHash(String checkSumType)
    		throws Exception {
        log.trace("AuthentificationHashCeck enabled");
        AuthenticationHandler handler=
            (AuthenticationHandler) Main.blackboard.get("authenticationHandler");
        // Only the user keys go into the hash; the map values do not affect it. A missing handler
        // on the blackboard throws here, and the caller records "error".
        Map allowedUsers = handler.getAcl().getUsers(true);
        return getChecksum(allowedUsers.keySet(), checkSumType);            
    }

	/**
     * remove the infoman.properties link in DEFAULT_INFOMAN_DIRECTORY and the real configuration file,
     * the link is pointing to.
	 * @param linkFileName path to the configuration file, infoman.properties 
     * (relative to the DEFAULT_INFOMAN_DIRECTORY).
     * @throws java.lang.Exception 
     */
    private static void removeOldConfigLink(String linkFileName)
    		throws Exception {
        log.trace("removeOldConfigLink(...)");
        // Only "/home/infoman/infoman.properties" or the bare "infoman.properties" is accepted;
        // any other name throws before anything is deleted.
        if(!linkFileName.equals(DEFAULT_INFOMAN_DIRECTORY + "/" + INFOMAN_CONFIGURATION_FILENAME) &&
                !linkFileName.equals(INFOMAN_CONFIGURATION_FILENAME)){
            throw new Exception(
                    new StringBuffer().append("unexpected configuration link name:'")
                    .append(linkFileName).append("'").toString());
        }
        try {
            // The target has to be read while the link still exists, because afterwards it can no
            // longer be resolved. Both the link and the file it pointed to are deleted, and any
            // failure is rethrown, so no new link gets created.
            File target = SymbolicLinkUtil.readlink(new File(linkFileName));
            FileUtils.deleteQuietly(new File(linkFileName));
            FileUtils.deleteQuietly(new File(target.getAbsolutePath()));
        } catch (Exception ex) {
        	log.error("cannot read configuration link", ex);
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * check if removing of old files is enabled and no update lock file exists.
     * @return true if removing old versions is enabled, otherwise false.
     */
    protected static boolean isRemoveOldVersionsEnabled(){
        if(ConfigParserUtil.parseBoolean(InfomanMain.getConfiguration().getProperty(
                "infoman.update.removeOldVersions"))){
            // The presence of /tmp/updateLockFile blocks removal even when the setting is enabled.
            if(!new File("/tmp/updateLockFile").exists()){
                return true;
            }
        }
        return false;
    }
    
    
	/**
	 * Return object as Java primitive String.
	 * @param obj any Java object
	 * @return result as string
	 */
	protected static String itemToString(Object obj) {
		// null gives the four-character text "null". Other non-floating values are cut to 50
		// characters including "...", so a 60-character value becomes its first 47 characters plus
		// "...".
		if (obj == null) return "null";
		if (obj instanceof Double || obj instanceof Float)
			return TextUtil.toString(obj);

		// no more than 50 characters
		return StringUtils.abbreviate(obj.toString(), 50);
	}

	/**
     * remove the symbolic link.
     * @param linkAbsolutePath the absolute path where the link is located.
     * @throws java.lang.Exception 
     */
    protected static void removeOldSymbolicLink(String linkAbsolutePath)
    		throws Exception {
        log.trace("removeOldSymbolicLink(...)");
        try{
            // forceDelete throws when the path does not exist, so renewing a link fails if no link
            // was there.
            FileUtils.forceDelete(new File(linkAbsolutePath));
        }catch (Exception ex) {
        	throw new Exception(
        			"removeOldSymbolicLink(...) runs during remove symbolic link into: ", ex);
        }
    }

    /**
     * replace a symbolic link by a new one.
     * @param configuration the configuration file the link should point to.
     * @param linkAbsolutePath the absolute path to the symbolic link.
     * @throws java.lang.Exception 
     */
    protected static void renewSymbolicLink(File configuration, String linkAbsolutePath) throws Exception{
        removeOldSymbolicLink(linkAbsolutePath);
        createNewSymbolicLink(configuration, linkAbsolutePath);
    }
    
    /**
     * creates an event with prepared type and send to Binary Event Callback Channel.
     * @param configuration the Infoman configuration properties with additional parameters
     * @param configurationName the full path to configuration file
     * @param scanmanMsgType type of message event
     */
    protected static void sendConfiguration(Properties configuration, String configurationName, int scanmanMsgType){
        
        String configurationFilename;
        byte[] configurationFile;
        try {
            if(SymbolicLinkUtil.isSymbolicLink(new File(configurationName))){
                configurationFilename = getLinkTarget(configurationName);
            }else{
                configurationFilename = configurationName;
            }
            // The content is read through the link, while the name sent is the link target's bare
            // file name.
            configurationFile = FileUtils.readFileToByteArray(new File(configurationName));
        } catch (Exception ex) {
            log.error("runs during sendConfiguration() into ", ex);
            return;
        }
        Properties event;
        try {
            // The event parameters, in order, are the checksum in "TYPE:hex" form, the file name,
            // and the MIME type. Any checksum failure drops the send after logging.
            event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent( 
                    scanmanMsgType, new String[] {
                            getChecksumStr(configuration, configurationName), 
                            configurationFilename,
                            "text/plain"});
        } catch (Exception ex) {
            log.error("runs during sendConfiguration() into ", ex);
            return;
        }
        
        BinaryEventPayload payload =  new BinaryEventPayload();
        payload.setPayload(configurationFile);
        // The binary content travels attached to the event; only the event itself is queued.
        payload.attach(event);
        
        Main.eventQueue.add(event);
    }

  /**
     * update the configuration.
     * @param configuration the new configuration file.
     * @param configurationName the logical filename (see INFOMAN_CONFIGURATION_FILENAME) 
     * of the configuration. This file should be removed from disk if the configuration has been able successfully updated.
     * @throws java.lang.Exception if anything is going wrong.
     */
    protected static void updateConfiguration(File configuration, String configurationName)
    		throws Exception {
        String oldConfigurationFilename = null;
        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
        	.getServiceImpl("infoman.service.exec");
        
        try {
            if(SymbolicLinkUtil.isSymbolicLink(new File(configurationName))){
                oldConfigurationFilename = getLinkTarget(configurationName);
            }
        } catch (Exception ex) {
            log.error("runs during get old configuration filename into", ex);
        }
        if(configuration.getName().equals(INFOMAN_CONFIGURATION_FILENAME)) {
            try {            		
            	// The link is removed before copying because the copy lands on the same name,
            	// /home/infoman/infoman.properties. cp writes through an existing symbolic link at
            	// the destination, so copying first would overwrite the old target file instead of
            	// replacing the link.
            	FileUtils.forceDelete(new File(configurationName));
            }catch (Exception ex) {
        	throw new Exception(
        			"updateConfiguration() runs during remove symbolic link into: ", ex);
            }
            ExecService.Response response = exec.executeResponse(
                new String[] {"cp", configuration.getAbsolutePath(), DEFAULT_INFOMAN_DIRECTORY + "/"});
            if(response.getExitCode() != 0){
            	throw new Exception(
            			new StringBuffer().append("unexpected exitCode during copy configuration: ")
                	.append(response.getErr()).toString());
            }
        }else{
            // In this branch the copy happens before the link is deleted, so a failed cp leaves
            // the old link and its target untouched.
            ExecService.Response response = exec.executeResponse(
                    new String[] {"cp", configuration.getAbsolutePath(), DEFAULT_INFOMAN_DIRECTORY + "/"});
	    	if(response.getExitCode() != 0){
            		throw new Exception(
            				new StringBuffer().append("unexpected exitCode during copy configuration: ")
                		.append(response.getErr()).toString());
            }
            try {
            	FileUtils.forceDelete(new File(configurationName));
            }catch (Exception ex) {
            	throw new Exception(
            			"updateConfiguration() runs during remove symbolic link into: ", ex);
            }
            // The link target is the bare file name, which matches the copy made into
            // DEFAULT_INFOMAN_DIRECTORY just above.
            SymbolicLinkUtil.create(new File(configurationName),
            	new File(configuration.getName()));
        }
        /*
         * Delete the old configuration file, if a new one has been installed.
         */
        try {
            String newConfigurationFilename = getLinkTarget(configurationName);
            // The old file is deleted only when an old link target was read, the link path does
            // not end with that name, and the new target differs. For example, the old
            // "a-infoman.properties" and the new "b-infoman.properties" lead to deleting
            // "a-infoman.properties", resolved as a relative path.
            if(oldConfigurationFilename != null &&
                     !configurationName.endsWith(oldConfigurationFilename) && !newConfigurationFilename.equals(oldConfigurationFilename)){
                FileUtils.forceDelete(new File(oldConfigurationFilename));
            }
        } catch (Exception ex) {
        	log.error("runs during get old configuration filename into", ex);
        }
    }
    
    /**
     * set the new configuration using a symbolic link. To do this make some intelligent aktions.
     * @param configuration the new configuration file.
     * @param link absolute or relative path to the current configuration link
     * @param targetDir the directory where the configuration should be put
     * @throws java.lang.Exception if anything is going wrong.
     */
    protected static void updateLinkedConfiguration(File configuration, String link, 
    		String targetDir) throws Exception {
        
    	// A null or empty link falls back to a plain copy with the links renewed by filename.
    	if(link == null || link.length() < 1) {
            updateUnlinkedConfiguration(configuration, targetDir);
            return;
    	}
    	link = getAbsolutePath(link);
    	String oldConfigurationFilename = null;
        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
        	.getServiceImpl("infoman.service.exec");
        
        try {
            // If the old target cannot be read it stays null, and the old-file deletion further
            // down is skipped.
            oldConfigurationFilename = getLinkTarget(link);
        } catch (Exception ex) {
            log.error("runs during get old configuration filename into", ex);
        }
        ExecService.Response response;
        if(configuration.getName().equals(INFOMAN_CONFIGURATION_FILENAME)) {
            try {
        	FileUtils.forceDelete(new File(link));
            }catch (Exception ex) {
            	throw new Exception(
            			new StringBuffer().append("updateLinkedConfiguration() runs during remove symbolic link '")
            				.append(link).append("' into:").toString(), ex);
            }
            // A file named infoman.properties always goes to DEFAULT_INFOMAN_DIRECTORY, ignoring
            // targetDir, and replaces the link there.
            response = exec.executeResponse(
                new String[] {"cp", configuration.getAbsolutePath(), DEFAULT_INFOMAN_DIRECTORY + "/"});
            if(response.getExitCode() != 0){
            	throw new Exception(
            			new StringBuffer().append("updateLinkedConfiguration() unexpected exitCode during copy configuration: ")
            				.append(response.getErr()).append(" ").append(response.getStd()).toString());
            }
        }else{
            // The copy is made before the link is removed, so a failed cp leaves the old link in
            // place.
            response = exec.executeResponse(
                    new String[] {"cp", configuration.getAbsolutePath(), targetDir});
            if(response.getExitCode() != 0){
            	throw new Exception(
            			new StringBuffer().append("updateLinkedConfiguration() unexpected exitCode during copy configuration: ")
                	.append(response.getErr()).append(" ").append(response.getStd()).toString());
            }
            try {
            	FileUtils.forceDelete(new File(link));
            }catch (Exception ex) {
            	throw new Exception(
            			new StringBuffer().append("updateLinkedConfiguration() runs during remove symbolic link '")
            				.append(link).append("' into:").toString(), ex);
            }
            SymbolicLinkUtil.create(new File(link),
            	new File(configuration.getName()));
        }
        /*
         * Delete the old configuration file, if a new one has been installed.
         */
        try {
            String newConfigurationFilename = getLinkTarget(link);
            // equals(null) returns false, so a null old name is only excluded by the second test.
            if(!newConfigurationFilename.equals(oldConfigurationFilename)
                    && oldConfigurationFilename != null){
                FileUtils.forceDelete(new File(oldConfigurationFilename));
            }
        } catch (Exception ex) {
        	log.error(
        			new StringBuffer()
        				.append("updateLinkedConfiguration() runs during remove old configuration file into: ")
        				.append(response.getErr()).append(" ").append(response.getStd()).toString(), ex);
        }
    }
    
    /**
     * set the new configuration as an normal text file.
     * The new configuration file is copied to the target directory. If its name
     * starts with "infoman", the link INFOMAN_CONFIGURATION_FILENAME or
     * INFOMAN_LOCAL_CONFIGURATION_FILENAME (depending on filename) in
     * DEFAULT_INFOMAN_DIRECTORY is renewed to point to it.
     * @param configuration the new configuration file.
     * @param targetDir the directory where the configuration should be put
     * @throws java.lang.Exception if anything is going wrong.
     */
    protected static void updateUnlinkedConfiguration(File configuration, 
    		String targetDir) throws Exception {

    	ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
    		.getServiceImpl("infoman.service.exec");
        
        ExecService.Response response = exec.executeResponse(
            new String[] {"cp", configuration.getAbsolutePath(), targetDir});
        if(response.getExitCode() != 0){
        	throw new Exception(
    			new StringBuffer().append("unexpected exitCode during copy configuration '")
    				.append(configuration).append("': ").append(response.getErr()).toString());
        }
        if(configuration.getName().startsWith(INFOMAN_CONFIGURATION)){
            // A name that starts with "infoman" must be at least 13 characters long, the length of
            // "infoman-local", or substring throws StringIndexOutOfBoundsException. For example,
            // "infoman.properties" compares "infoman.prope" with "infoman-local" and renews the
            // main link, while "infoman-local-x.properties" renews the local link.
            if(!configuration.getName().substring(0,INFOMAN_LOCAL_CONFIGURATION.length())
                    .equals(INFOMAN_LOCAL_CONFIGURATION)){
                renewSymbolicLink(configuration, DEFAULT_INFOMAN_DIRECTORY + "/"
                        + INFOMAN_CONFIGURATION_FILENAME);
            }else if(configuration.getName().substring(0,INFOMAN_LOCAL_CONFIGURATION.length())
                    .equals(INFOMAN_LOCAL_CONFIGURATION)){
                renewSymbolicLink(configuration, DEFAULT_INFOMAN_DIRECTORY + "/"
                        + INFOMAN_LOCAL_CONFIGURATION_FILENAME);
            }else{
            	throw new Exception(
            			new StringBuffer().append("unexpected name of infoman configuration file: '")
            				.append(configuration.getAbsolutePath()).append("'").toString());
            }
        }
    }
}
