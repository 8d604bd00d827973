package de.seldelia.datasync.handler.util;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.file.SymbolicLinkUtil;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.text.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class with methods for update purposes
 */
public final class InfomanUpdateUtil {
	private static final Log log = LogFactory.getLog(InfomanUpdateUtil.class);
	protected static final String INFOMAN_CONFIGURATION_FILENAME = "infoman.properties";
	protected static final String INFOMAN_LOCAL_CONFIGURATION_FILENAME = "infoman-local.properties";
	protected static final String INFOMAN_CONFIGURATION_PATH = "/home/infoman/";
	protected static final String INFOMAN_LOG_FILES = "infoman.log*";
	protected static final String COMPRESSED_LOG_FILE = "infoman.all.log.gz";
	private static final String COMPRESSED_DEBUG_LOG_FILE = "infoman-debug.all.log.gz";
	protected static final String INFOMAN_LOG_FILES_FULLPATH = "/home/infoman/" + INFOMAN_LOG_FILES;
	protected static final String INFOMAN_LOG_FILENAME_FULLPATH = "/home/infoman/" + COMPRESSED_LOG_FILE;
	protected static final String INFOMAN_CONFIGURATION_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH + INFOMAN_CONFIGURATION_FILENAME;
	protected static final String INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH + INFOMAN_LOCAL_CONFIGURATION_FILENAME;
	protected static final String DEFAULT_INFOMAN_DIRECTORY = "/home/infoman";
	protected static final String INFOMAN_ETC_DIR = "/etc/";
	
	public static final String INFOMAN_POSTINSTAL_SCRIPT = "/tmp/infomanPostInstall.sh";
	public static final String UPDATE_CHECKSUM_FILE = "/tmp/update-files.md5";
	public static final String UPDATE_FILE_LIST = "/tmp/files";
	public static final String INFOMAN_PREVENT_REBOOT = "/tmp/preventReboot";
	public static final String INFOMAN_CONFIGURATION = "infoman";
	public static final String INFOMAN_LOCAL_CONFIGURATION = "infoman-local";

	private static boolean scriptExecDone = false;
	private static final String INFOMAN_LOG_DIR = "/var/log/";
	private static final String COMPRESSED_TEMP_LOG_FILE = INFOMAN_LOG_DIR + COMPRESSED_LOG_FILE;
	
	static NetUtil netUtil = new NetUtil();

	protected ExecService execService;
	
	// Private constructor
	private InfomanUpdateUtil() {
	}

	/**
	 * Create the configuration link.
	 * 
	 * @param configFile
	 * @param configLink
	 * @throws Exception
	 */
	public static void createConfigurationLink(String configFile, String configLink) throws Exception {
		log.trace("createConfigurationLink");
		// remove old links
		removeOldConfigLink(configLink);
		
		SymbolicLinkUtil.create(new File(configLink), new File(configFile));
	}

	/**
	 * Delete helper files during update process
	 */
	public static void deleteUpdateUtilityFiles() {
		FileUtils.deleteQuietly(new File(INFOMAN_POSTINSTAL_SCRIPT));
		FileUtils.deleteQuietly(new File(INFOMAN_PREVENT_REBOOT));
		FileUtils.deleteQuietly(new File(UPDATE_CHECKSUM_FILE));
		FileUtils.deleteQuietly(new File(UPDATE_FILE_LIST));
	}

	/**
	 * Execute postinstall script
	 *
	 * @return String with standard- and error-out-stream
	 * @throws Exception
	 */
	public static String executePostInstallScript() throws Exception {
		ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

		ExecService.Response response = exec.executeResponse(new String[] { "sh", INFOMAN_POSTINSTAL_SCRIPT });

		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("StdOut:").append(response.getStd()).append("\nStdErr:").append(response.getErr());
		return strBuffer.toString();
	}

	/**
	 * Extract software package.
	 *
	 * @param softwareArchive
	 * @throws Exception
	 */
	public static void extractSoftwareArchive(File softwareArchive) throws Exception {
		ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
		ExecService.Response response;
		response = exec.executeResponse(new String[] { "tar", "--directory=/", "-xzf", softwareArchive.getAbsolutePath() });
		if (response.getExitCode() != 0) {
			throw new Exception("unexpected exitCode during extract software: " + response.getErr());
		}
	}

	/**
	 * Get the absolute path, if given fileName is not absolute path starting from
	 * root. Otherwise return original fileName.
	 * 
	 * @param fileName
	 *            to check.
	 * 
	 * @return absolut path of fileName.
	 */
	public static String getAbsolutePath(String fileName) {
		log.trace("getAbsolutePath");
		if (!isAbsolutePath(fileName)) {
			fileName = DEFAULT_INFOMAN_DIRECTORY + '/' + fileName;
		}

		if (log.isTraceEnabled()) {
			log.trace("fileName: '" + fileName + "'");
		}

		return fileName;
	}

	/**
	 * Compute checksum for given file.
	 * 
	 * @param file absolute path of the file for what the checksum is to calculate.
	 * @param type the checksum type. possible values: 'SHA-1', 'MD5'.
	 * 
	 * @return checksum of file
	 * @throws IOException
	 */
	public static String getChecksum(String file, String type) throws IOException {
		try {
			ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
					.getServiceImpl("infoman.service.exec");
			ExecService.Response response;
			response = exec.executeResponse(new String[] { getChecksumType(type) + "sum", file });
			if (response.getExitCode() != 0) {
				throw new IOException("can't calculate checksum: " + response.getErr());
			}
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
	 * Compute checksum for given file.
	 * 
	 * @param configuration properties. must contain the checksum algorithm type as
	 *                      property 'infoman.update.config.hashCodeType'
	 * @param file          absolute path of the file for what the checksum is to
	 *                      calculate.
	 * 
	 * @return checksum of file
	 */
	public static String getChecksumStr(Properties configuration, String file) throws Exception {
		String checksumType = configuration.getProperty("infoman.update.config.hashCodeType");
		String checksum = InfomanUpdateUtil.getChecksum(file, checksumType);
		return checksumType.toUpperCase() + ":" + checksum;
	}

	/**
	 * Get the compressed debug logfile.
	 * Throws an exception if the compresseds script has not been executed.
	 * @return the created compressed debug logfile
	 * @throws Exception
	 */
	public static File getCompressedDebugLogfile() throws Exception {
		if (!scriptExecDone) {
			 throw new Exception("'" + COMPRESSED_DEBUG_LOG_FILE + "' doesn't exists! Execute compress script for create this!!!");
		}
		return new File(COMPRESSED_DEBUG_LOG_FILE);
	}

	/**
	 * Get the compressed logfile.
	 * @return the created compressed logfile
	 * @throws Exception
	 */
	public static File getCompressedLogfile() throws Exception {
		if (!scriptExecDone) {
			 throw new Exception("'" + COMPRESSED_LOG_FILE + "' doesn't exists! Execute compress script for create this!!!");
		}
		return new File(COMPRESSED_TEMP_LOG_FILE);
	}

	/**
	 * Checks, whether the fileName is an absolute path starting from root.
	 * 
	 * @param fileName to check
	 * 
	 * @return true, the fileName starts from root otherwise false.
	 */
	public static boolean isAbsolutePath(String fileName) {
		// only /home/infoman/ and /etc/
		if (fileName.startsWith(DEFAULT_INFOMAN_DIRECTORY + '/') || fileName.startsWith(INFOMAN_ETC_DIR)) {
			log.trace("isAbsolutePath(String): true");
			return true;
		}
		log.trace("isAbsolutePath(String): false");
		return false;
	}

	/**
	 * Is the prevent reboot file exist?
	 *
	 * @return <code>true</code> prevent reboot file in "/tmp" exist overwise
	 *         <code>false</code>
	 */
	public static boolean isPreventRebootExists() {
		return new File(INFOMAN_PREVENT_REBOOT).exists();
	}

	/**
	 * Does the file exist.
	 *
	 * @return if the file exist: <code>true</code>, otherwise <code>false</code>
	 */
	public static boolean postInstallScriptExists() {
		return (new File(INFOMAN_POSTINSTAL_SCRIPT)).exists();
	}

	/**
	 * Updates the configuration from given file.
	 *
	 * @param configuration New configuration file. The filename must be
	 *                      'infoman.properties'
	 *
	 * @throws Exception
	 */
	public static void updateConfiguration(File configuration) throws Exception {
		updateConfiguration(configuration, DEFAULT_INFOMAN_DIRECTORY + '/' + INFOMAN_CONFIGURATION_FILENAME);
	}

	/**
	 * Updates the configuration from given file.
	 * 
	 * @param configuration New configuration file. The filename must be
	 *                      'infoman.properties'
	 * @param link          name of the link pointing to the configuration.
	 * @param targetDir
	 * 
	 * @throws Exception
	 */
	public static void updateLinkedConfiguration(File configuration, String link, String targetDir) throws Exception {
		if (link == null || link.length() < 1) {
			updateUnlinkedConfiguration(configuration, targetDir);
			return;
		}
		link = getAbsolutePath(link);
		ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
		String oldConfigurationFilename = null;
		try {
			oldConfigurationFilename = getLinkTarget(link);
		} catch (Exception ex) {
			log.error("runs during get old configuration filename into", ex);
		}

		ExecService.Response response;
		if (configuration.getName().equals(INFOMAN_CONFIGURATION_FILENAME)) {
			try {
				FileUtils.forceDelete(new File(link));
			} catch (Exception ex) {
				throw new Exception(
						"updateLinkedConfiguration() runs during remove symbolic link '" + link + "' into:", ex);
			}

			response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(), DEFAULT_INFOMAN_DIRECTORY + '/' });

			if (response.getExitCode() != 0) {
				throw new Exception("updateLinkedConfiguration() unexpected exitCode during copy configuration: "
						+ response.getErr() + " " + response.getStd());
			}

		} else {
			response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(), targetDir });

			if (response.getExitCode() != 0) {
				throw new Exception("updateLinkedConfiguration() unexpected exitCode during copy configuration: "
						+ response.getErr() + " " + response.getStd());
			}

			try {
				FileUtils.forceDelete(new File(link));
			} catch (Exception ex) {
				throw new Exception(
						"updateLinkedConfiguration() runs during remove symbolic link '" + link + "' into:", ex);
			}

			SymbolicLinkUtil.create(new File(link), new File(configuration.getName()));
		}

		try {
			String newConfigurationFilename = getLinkTarget(link);
			if (!newConfigurationFilename.equals(oldConfigurationFilename) && oldConfigurationFilename != null) {
				FileUtils.forceDelete(new File(oldConfigurationFilename));
			}
		} catch (Exception ex) {
			log.error("updateLinkedConfiguration() runs during remove old configuration file into: " + response.getErr()
					+ " " + response.getStd(), ex);
		}
	}

	/**
	 * Updates the configuration from given file.
	 * 
	 * @param configuration New configuration file. The filename must be
	 *                      'infoman.properties' or 'infoman-local.properties'
	 * @param targetDir
	 * 
	 * @throws Exception
	 */
	public static void updateUnlinkedConfiguration(File configuration, String targetDir) throws Exception {
		ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
		ExecService.Response response;
		response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(), targetDir });
		if (response.getExitCode() != 0) {
			throw new Exception("unexpected exitCode during copy configuration '" + configuration + "': "
					+ response.getErr());
		}
		if (configuration.getName().startsWith(INFOMAN_CONFIGURATION)) {
			if (!configuration.getName().substring(0, INFOMAN_LOCAL_CONFIGURATION.length()).equals(INFOMAN_LOCAL_CONFIGURATION)) {
				renewSymbolicLink(configuration, INFOMAN_CONFIGURATION_FILENAME_FULLPATH);
			} else if (configuration.getName().substring(0, INFOMAN_LOCAL_CONFIGURATION.length()).equals(INFOMAN_LOCAL_CONFIGURATION)) {
				renewSymbolicLink(configuration, INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH);
			} else {
				throw new Exception("unexpected name of infoman configuration file: '" + configuration.getAbsolutePath() + "'");
			}
		}
	}

	/**
	 * Create a new symbolic link. To <i>linkAbsolutePath</i> <i>configuration</i>
	 * will be linked.
	 *
	 * @param configuration    Link to configuration file. The filename of the
	 *                         configuration file must be 'infoman.properties' or 'infoman-local.properties'
	 * @param linkAbsolutePath Name and absolute path of the link.
	 *
	 * @throws Exception
	 */
	protected static void createNewSymbolicLink(File configuration, String linkAbsolutePath) throws Exception {
		log.trace("createNewSymbolicLink(...)");
		SymbolicLinkUtil.create(new File(linkAbsolutePath), configuration);
	}

	/**
	 * Get Checksum string which can give to the command line tool. If given string
	 * not allowed type, <code>IllegalArgumentException</code> throws.
	 * 
	 * @param checksumAlias
	 * 
	 * @return checksum string for shell. possible values are: 'sha1', 'md5'.
	 */
	protected static String getChecksumType(String checksumAlias) {
		String alias = checksumAlias.toLowerCase();
		if (alias.equals("sha-1")) {
			alias = "sha1";
		}

		if (!(alias.equals("md5") || alias.equals("sha1"))) {
			throw new IllegalArgumentException("unkown checksum type: " + checksumAlias);
		}
		return alias;
	}

	/**
	 * Get the target of given link name as String.
	 * @param linkFilename
	 * @return 
	 * @throws Exception
	 * @throws FileNotFoundException
	 */
	protected static String getLinkTarget(String linkFilename) throws Exception, FileNotFoundException {
		File link = new File(linkFilename);
		File target = SymbolicLinkUtil.readlink(link);
		return target.getName();
	}

	/**
	 * Used to render items in log statements. If the given item is a double or
	 * float, it is rendered with TextUtil. If the item is any other object, then
	 * the output is the same as the calling the items toString() method, unless the
	 * string is very long, in which case it's truncated.
	 *
	 * @param obj the item to render in a log statement.
	 * @return the String representation of the item.
	 */
	protected static String itemToString(Object obj) {
		String result = null;
		if (obj == null) {
			result = "null";
		} else if ((obj instanceof Double) || (obj instanceof Float)) {
			result = TextUtil.toString(obj);
		} else {
			result = StringUtils.abbreviate(obj.toString(), 50);
		}
		return result;
	}

	/**
	 * Remove a old symbolic link with given name.
	 *
	 * @param linkAbsolutePath absolute path and name of the link to delete
	 */
	protected static void removeOldSymbolicLink(String linkAbsolutePath) throws Exception {
		log.trace("removeOldSymbolicLink(...)");
		try {
			FileUtils.forceDelete(new File(linkAbsolutePath));
		} catch (Exception ex) {
			throw new Exception("removeOldSymbolicLink(...) runs during remove symbolic link into: ", ex);
		}
	}

	/**
	 * Renew symbolic link.
	 * 
	 * @param configuration    Link to configuration file. The filename of the
	 *                         configuration file must be 'infoman.properties' or 'infoman-local.properties'
	 * @param linkAbsolutePath Name and absolute path of the link.
	 * 
	 * @throws Exception
	 */
	protected static void renewSymbolicLink(File configuration, String linkAbsolutePath) throws Exception {
		removeOldSymbolicLink(linkAbsolutePath);
		createNewSymbolicLink(configuration, linkAbsolutePath);
	}

	/**
	 * Updates the configuration from given file.
	 * 
	 * @param configuration     New configuration file. The filename must be
	 *                          'infoman.properties' or 'infoman-local.properties'
	 * @param configurationName path, where configuration is.
	 * 
	 * @throws Exception
	 */
	protected static void updateConfiguration(File configuration, String configurationName) throws Exception {
		ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
		String oldConfigurationFilename = null;
		try {
			if (SymbolicLinkUtil.isSymbolicLink(new File(configurationName))) {
				oldConfigurationFilename = getLinkTarget(configurationName);
			}
		} catch (Exception ex) {
			log.error("runs during get old configuration filename into", ex);
		}

		if (configuration.getName().equals(INFOMAN_CONFIGURATION_FILENAME)) {

			try {
				FileUtils.forceDelete(new File(configurationName));
			} catch (Exception ex) {
				throw new Exception("updateConfiguration() runs during remove symbolic link into: ", ex);
			}

			ExecService.Response response;
			response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(), DEFAULT_INFOMAN_DIRECTORY + '/' });
			if (response.getExitCode() != 0) {
				throw new Exception("unexpected exitCode during copy configuration: " + response.getErr());
			}
		} else {
			ExecService.Response response;
			response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(), DEFAULT_INFOMAN_DIRECTORY + '/' });
			if (response.getExitCode() != 0) {
				throw new Exception("unexpected exitCode during copy configuration: " + response.getErr());
			}

			try {
				FileUtils.forceDelete(new File(configurationName));
			} catch (Exception ex) {
				throw new Exception("updateConfiguration() runs during remove symbolic link into: ", ex);
			}

			SymbolicLinkUtil.create(new File(configurationName), new File(configuration.getName()));
		}

		try {
			String newConfigurationFilename = getLinkTarget(configurationName);
			if (oldConfigurationFilename != null && !configurationName.endsWith(oldConfigurationFilename)
					&& !newConfigurationFilename.equals(oldConfigurationFilename)) {
				FileUtils.forceDelete(new File(oldConfigurationFilename));
			}
		} catch (Exception ex) {
			log.error("runs during get old configuration filename into", ex);
		}
	}

	private static void removeOldConfigLink(String linkFilename) throws Exception {
		log.trace("removeOldConfigLink(...)");
		if (!linkFilename.equals(INFOMAN_CONFIGURATION_FILENAME)
				&& !linkFilename.equals(INFOMAN_CONFIGURATION_FILENAME_FULLPATH)) {
			throw new Exception("unexpected configuration link name:'" + linkFilename + "'");
		}
		try {
			File target = SymbolicLinkUtil.readlink(new File(linkFilename));
			FileUtils.deleteQuietly(new File(linkFilename));
			FileUtils.deleteQuietly(new File(target.getAbsolutePath()));
		} catch (Exception ex) {
			log.error("cannot read configuration link", ex);
			throw new Exception(ex.getMessage());
		}
	}
}
