package de.seldelia.datasync.handler.util;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.ExecService.Response;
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

/** Util und Tools für das Hauptupdate. */
public final class InfomanUpdateUtil {
    /** Local log object. */
    private static final Log log = LogFactory.getLog(InfomanUpdateUtil.class);

    /** Name der Konfigurationsdatei. */
    protected static final String INFOMAN_CONFIGURATION_FILENAME = "infoman.properties";

    /** Name der Konfigurationsdatei. */
    protected static final String INFOMAN_LOCAL_CONFIGURATION_FILENAME = "infoman-local.properties";

    /** Path der Konfigurationsdatei. */
    protected static final String INFOMAN_CONFIGURATION_PATH = "/home/infoman/";

    /** Infoman Logging Muster. */
    protected static final String INFOMAN_LOG_FILES = "infoman.log*";

    /** Name der "all"-logfiles. */
    protected static final String COMPRESSED_LOG_FILE = "infoman.all.log.gz";
    /** Name der "all"-logfiles. */
    private static final String COMPRESSED_DEBUG_LOG_FILE = "infoman-debug.all.log.gz";

    /** Infoman Logging Muster mit vollständigem Pfad. */
    protected static final String INFOMAN_LOG_FILES_FULLPATH = INFOMAN_CONFIGURATION_PATH + INFOMAN_LOG_FILES;

    /** Infoman Logging Default Verzeichnis. */
    private static final String INFOMAN_LOG_DIR = "/var/log/";

    /** Infoman Logging Muster. */
    protected static final String INFOMAN_LOG_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH + COMPRESSED_LOG_FILE;

    /** Name der Konfigurationsdatei. */
    protected static final String INFOMAN_CONFIGURATION_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH
            + INFOMAN_CONFIGURATION_FILENAME;

    /** Name der Konfigurationsdatei. */
    protected static final String INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH = INFOMAN_CONFIGURATION_PATH
            + INFOMAN_LOCAL_CONFIGURATION_FILENAME;

    /** Default infoman directory. */
    protected static final String DEFAULT_INFOMAN_DIRECTORY = "/home/infoman";

    /** Unix-Verzeichnis für die Konfigurationsdateien. */
    protected static final String INFOMAN_ETC_DIR = "/etc/";

    /** Post-Install-Script name. */
    public static final String INFOMAN_POSTINSTAL_SCRIPT = "/tmp/infomanPostInstall.sh";

    /** name off the update checksum file. */
    public static final String UPDATE_CHECKSUM_FILE = "/tmp/update-files.md5";

    /** name off the list off files in the software update archive. */
    public static final String UPDATE_FILE_LIST = "/tmp/files";

    /** Neustart des Clients unterbinden. */
    public static final String INFOMAN_PREVENT_REBOOT = "/tmp/preventReboot";

    /** Default infoman config name. */
    public static final String INFOMAN_CONFIGURATION = "infoman";

    /** Default local config name. */
    public static final String INFOMAN_LOCAL_CONFIGURATION = "infoman-local";

    /** Indicates that the compress script has been executed. */
    private static boolean scriptExecDone = false;

    /** Temporary logfile. */
    private static final String COMPRESSED_TEMP_LOG_FILE = INFOMAN_LOG_DIR + COMPRESSED_LOG_FILE;

    /** Utility Klasse zur Implementierung von Netzwerkzugriffen */
    static NetUtil netUtil = new NetUtil();

    /** Referenz auf den ExecService. */
    protected ExecService execService;

    /**
     * Private constructor of utility class.
     */
    private InfomanUpdateUtil() {
    }

    /**
     * sha1 checksum of infoman archive.
     * 
     * @param path
     *            checksum file passed to sha1sum -c
     * @param workingDir
     *            working directory of the check
     * @return result of the checksum calculation
     * @throws IOException
     *             if calculated checksum differ from provided one
     */
    public static String checkChecksum(String path, File workingDir)
            throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("checkChecksum()  for file:" + path);
        }
        try {
            ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
            Response response = exec.executeResponse(new String[] { "sha1sum", "-c", path }, null, workingDir);
            if (response.getExitCode() != 0) {
                throw new IOException("checksum error: " + response.getErr());
            } else {
                return new StringTokenizer(response.getStd()).nextToken();
            }
        } catch (IOException ex) {
            // IOException direkt weiterreichen
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Hilfsmethode, welche den Speicher aufräumt.
     * <p>
     * - Löscht /usr/backup
     * <p>
     * - bereinigt Logfileeintraege und stellt den Speicher zur Verfügung
     */
    public static void cleanupDisks() {
        try {
            ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
            log.trace("cleanupDisks, removing /usr/backup");
            exec.executeBlocking(new String[] { "rm", "-rf", "/usr/backup" });
        } catch (Throwable ex) {
            // ignore error
            log.error("cleanupDisks removing usr/backup run into:", ex);
        }
        deleteListOfFiles("/var/log/infoman-debug.log.", 10);
        deleteListOfFiles("/home/infoman/infoman.log.", 10);
    }

    /**
     * Replace the configuration link by a new link to the given configuration file.
     * 
     * @param configFile
     *            target of the new link
     * @param configLink
     *            link to replace
     * @throws Exception
     */
    public static void createConfigurationLink(String configFile, String configLink) throws Exception {
        log.trace("createConfigurationLink");
        removeOldConfigLink(configLink);
        SymbolicLinkUtil.create(new File(configLink), new File(configFile));
    }

    /**
     * archiv datei und postinstall script löschen.
     */
    public static void deleteUpdateUtilityFiles() {
        org.apache.commons.io.FileUtils.deleteQuietly(new File(INFOMAN_POSTINSTAL_SCRIPT));
        org.apache.commons.io.FileUtils.deleteQuietly(new File(INFOMAN_PREVENT_REBOOT));
        org.apache.commons.io.FileUtils.deleteQuietly(new File(UPDATE_CHECKSUM_FILE));
        org.apache.commons.io.FileUtils.deleteQuietly(new File(UPDATE_FILE_LIST));
    }

    /**
     * PostInstallScript ausführen.
     * 
     * @return Rueckgabe vom Script als String
     * @throws Exception
     */
    public static String executePostInstallScript() throws Exception {
        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
        Response response = exec.executeResponse(new String[] { "sh", INFOMAN_POSTINSTAL_SCRIPT });
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("StdOut:");
        strBuffer.append(response.getStd());
        strBuffer.append("\nStdErr:");
        strBuffer.append(response.getErr());
        return strBuffer.toString();
    }

    /**
     * Extract the software archive into the root directory.
     * 
     * @param softwareArchive
     * @throws Exception
     */
    public static void extractSoftwareArchive(File softwareArchive) throws Exception {
        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
        Response response = exec.executeResponse(new String[] { "tar", "--directory=/", "-xzf",
                softwareArchive.getAbsolutePath() });

        if (response.getExitCode() != 0) {
            throw new Exception("unexpected exitCode during extract software: " + response.getErr());
        }
    }

    /**
     * return absolute path to the given filename.
     * 
     * @param fileName
     *            filename of need absolute path
     * @return given filename with absolute path
     */
    public static String getAbsolutePath(String fileName) {
        log.trace("getAbsolutePath");
        if (!isAbsolutePath(fileName)) {
            fileName = INFOMAN_CONFIGURATION_PATH + fileName;
        }
        if (log.isTraceEnabled()) {
            log.trace("fileName: '" + fileName + "'");
        }

        return fileName;
    }

    /**
     * Liefert zu einem übergebenen Checksummen-Typ die Checksumme der übergebenen Datei.
     * 
     * @param filename
     *            Aktuelle Konfigurationsdatei
     * @param checksumType
     *            Kennzeichner fuer Checksummen-Typ (sha1/md5)
     * @return Berechnete Checksumme
     * @throws IOException
     *             wenn die Checksumme nicht ermittelt werden kann
     */
    public static String getChecksum(String filename, String checksumType) throws IOException {
        try {
            ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
            Response response = exec.executeResponse(
                    new String[] { getChecksumType(checksumType) + "sum", filename });
            if (response.getExitCode() != 0) {
                throw new IOException("can't calculate checksum: " + response.getErr());
            } else {
                return new StringTokenizer(response.getStd()).nextToken();
            }
        } catch (IOException ex) {
            log.error("getChecksum() runs into", ex);
            // IOException direkt weiterreichen
            throw ex;
        } catch (Exception ex) {
            log.error("getChecksum() runs into", ex);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Liefert die Checksumme der Datei mit vorangestelltem Checksummen-Typ (z.B. "SHA1:...").
     * 
     * @param configuration
     *            Konfiguration mit dem Checksummen-Typ
     * @param filename
     *            zu prüfende Datei
     * @return Checksummen-Typ und Checksumme
     * @throws Exception
     */
    public static String getChecksumStr(Properties configuration, String filename) throws Exception {
        String checksumType = configuration.getProperty("infoman.update.config.hashCodeType");

        String checksum = getChecksum(filename, checksumType);

        return checksumType.toUpperCase() + ":" + checksum;
    }

    /**
     * Abfrage des debug-Logfiles.
     * <p>
     * Hinweis: nur verfügbar falls execute-compress-script gestartet wurde.
     * 
     * @return komprimiertes debug-Logfile
     * @throws Exception
     *             wenn das Script nicht ausgeführt wurde
     */
    public static File getCompressedDebugLogfile() throws Exception {
        if (scriptExecDone) {
            return new File(COMPRESSED_DEBUG_LOG_FILE);
        } else {
            throw new Exception("'" + COMPRESSED_DEBUG_LOG_FILE
                    + "' doesn't exists! Execute compress script for create this!!!");
        }
    }

    /**
     * Abfrage des Logfiles.
     * <p>
     * Hinweis: nur verfügbar falls execute-compress-script gestartet wurde.
     * 
     * @return komprimiertes Logfile
     * @throws Exception
     *             wenn das Script nicht ausgeführt wurde
     */
    public static File getCompressedLogfile() throws Exception {
        if (scriptExecDone) {
            return new File(COMPRESSED_TEMP_LOG_FILE);
        } else {
            throw new Exception("'" + COMPRESSED_LOG_FILE
                    + "' doesn't exists! Execute compress script for create this!!!");
        }
    }

    /**
     * Prüft, ob der im Parameter übergebene Name ein absoluter Pfad ist oder nicht. Der Name muss sich auf eine
     * Datei im Verzeichnis /home/infoman oder unter /etc/ beziehen.
     * 
     * @param fileName
     *            File name
     * @return TRUE when absolute path, otherwise FALSE
     */
    public static boolean isAbsolutePath(String fileName) {
        if (fileName.startsWith(INFOMAN_CONFIGURATION_PATH) || fileName.startsWith(INFOMAN_ETC_DIR)) {
            log.trace("isAbsolutePath(String): true");
            return true;
        } else {
            log.trace("isAbsolutePath(String): false");
            return false;
        }
    }

    /**
     * Abfrage von Testmodus des Updates
     * 
     * @return TRUE wenn testModus gesetzt, sonst FALSE
     */
    public static boolean isPreventRebootExists() {
        return new File(INFOMAN_PREVENT_REBOOT).exists();
    }

    /**
     * Post install script existiert.
     * 
     * @return True wenn existiert, sonst false
     */
    public static boolean postInstallScriptExists() {
        return new File(INFOMAN_POSTINSTAL_SCRIPT).exists();
    }

    /**
     * update user setting files.
     * <p>
     * copy given file to the configuration archive directory. rename this file to the default indoman name
     * (/home/infoman/infoman.properties) then must be create a new symbolic link
     * 
     * @param configuration
     *            new configuration file
     * @throws Exception
     */
    public static void updateConfiguration(File configuration) throws Exception {
        updateConfiguration(configuration, INFOMAN_CONFIGURATION_FILENAME_FULLPATH);
    }

    /**
     * update user setting defined as symbolic link files.
     * <p>
     * 
     * @param configuration
     *            new configuration file
     * @param targetDir
     *            absolute path of the targetDirectory
     * @param link
     *            symbolic link path
     * @throws Exception
     */
    public static void updateLinkedConfiguration(File configuration, String link, String targetDir) throws Exception {
        if (link == null || link.length() < 1) {
            updateUnlinkedConfiguration(configuration, targetDir);
            return;
        }
        link = InfomanUpdateUtil.getAbsolutePath(link);

        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
        // get old configuration name
        String oldConfigurationFilename = null;
        try {
            oldConfigurationFilename = getLinkTarget(link);
        } catch (Exception ex) {
            log.error("runs during get old configuration filename into", ex);
        }
        Response response;
        if (configuration.getName().equals(INFOMAN_CONFIGURATION_FILENAME)) {
            try {
                FileUtils.forceDelete(new File(link));
            } catch (Exception ex) {
                throw new Exception("updateLinkedConfiguration() runs during remove symbolic link '" + link
                        + "' into:", ex);
            }

            response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(),
                    INFOMAN_CONFIGURATION_PATH });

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
                throw new Exception("updateLinkedConfiguration() runs during remove symbolic link '" + link
                        + "' into:", ex);
            }

            SymbolicLinkUtil.create(new File(link), new File(configuration.getName()));
        }

        try {
            // remove absolute path
            String newConfigurationFilename = getLinkTarget(link);

            // delete the old configuration file if it exists and differs from the new configuration file
            if (!newConfigurationFilename.equals(oldConfigurationFilename) && oldConfigurationFilename != null) {
                org.apache.commons.io.FileUtils.forceDelete(new File(oldConfigurationFilename));
            }
        } catch (Exception ex) {
            log.error("updateLinkedConfiguration() runs during remove old configuration file into: "
                    + response.getErr() + " " + response.getStd(), ex);
        }
    }

    /**
     * @param configuration
     * @param targetDir
     * @throws Exception
     */
    public static void updateUnlinkedConfiguration(File configuration, String targetDir) throws Exception {
        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

        Response response = exec.executeResponse(new String[] { "cp", configuration.getAbsolutePath(), targetDir });

        if (response.getExitCode() != 0) {
            throw new Exception("unexpected exitCode during copy configuration '" + configuration + "': "
                    + response.getErr());
        }
        if (configuration.getName().startsWith(INFOMAN_CONFIGURATION)) {
            if (!configuration.getName().substring(0, INFOMAN_LOCAL_CONFIGURATION.length())
                    .equals(INFOMAN_LOCAL_CONFIGURATION)) {
                renewSymbolicLink(configuration, INFOMAN_CONFIGURATION_FILENAME_FULLPATH);
            } else if (!configuration.getName().substring(0, INFOMAN_LOCAL_CONFIGURATION.length())
                    .equals(INFOMAN_LOCAL_CONFIGURATION)) {
                throw new Exception("unexpected name of infoman configuration file: '"
                        + configuration.getAbsolutePath() + "'");
            } else {
                renewSymbolicLink(configuration, INFOMAN_LOCAL_CONFIGURATION_FILENAME_FULLPATH);
            }
        }
    }

    /**
     * @param configuration
     * @param linkAbsolutePath
     * @throws Exception
     */
    protected static void createNewSymbolicLink(File configuration, String linkAbsolutePath) throws Exception {
        log.trace("createNewSymbolicLink(...)");
        SymbolicLinkUtil.create(new File(linkAbsolutePath), configuration);
    }

    /**
     * Delete the files path1 to pathN and ignore occurred exceptions.
     * 
     * @param path
     *            common prefix of the files
     * @param maxIndex
     *            highest index to delete
     */
    protected static void deleteListOfFiles(String path, int maxIndex) {
        for (int i = 1; i <= maxIndex; ++i) {

            File file = new File(path + i);
            log.trace("deleteListOfFiles: " + file.getAbsolutePath());
            org.apache.commons.io.FileUtils.deleteQuietly(file);
        }
    }

    /**
     * description see calling method.
     * 
     * @param checksumAlias
     *            name of the checksum type
     * @return valid checksum type
     */
    protected static String getChecksumType(String checksumAlias) {

        String alias = checksumAlias.toLowerCase();

        if (alias.equals("sha-1")) {
            alias = "sha1";
        }

        if (alias.equals("md5") || alias.equals("sha1")) {
            return alias;
        } else {
            throw new IllegalArgumentException("unkown checksum type: " + checksumAlias);
        }
    }

    /**
     * return the target of the given symbolic link filename.
     * 
     * @param linkFilename
     * @return
     * @throws Exception
     * @throws FileNotFoundException
     */
    protected static String getLinkTarget(String linkFilename) throws Exception, FileNotFoundException {
        // get the target file name from the link
        File link = new File(linkFilename);
        File target = SymbolicLinkUtil.readlink(link);

        return target.getName();
    }

    /**
     * Liefert die Textdarstellung eines Objekts, Zahlen formatiert, sonst auf 50 Zeichen gekürzt.
     * 
     * @return Textdarstellung
     */
    protected static String itemToString(Object obj) {
        if (obj == null) {
            return "null";
        } else if (obj instanceof Double || obj instanceof Float) {
            return TextUtil.toString(obj);
        } else {
            return StringUtils.abbreviate(obj.toString(), 50);
        }
    }

    /**
     * remove old symbolic link.
     * 
     * @param linkAbsolutePath
     * @throws Exception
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
     * @param configuration
     * @param linkAbsolutePath
     * @throws Exception
     */
    protected static void renewSymbolicLink(File configuration, String linkAbsolutePath) throws Exception {
        // remove old link
        removeOldSymbolicLink(linkAbsolutePath);

        // establish new link
        createNewSymbolicLink(configuration, linkAbsolutePath);
    }

    /**
     * update user setting files.
     * <p>
     * copy given file to the configuration archive directory. rename this file to the default indoman name
     * (/home/infoman/infoman.properties) then must be create a new symbolic link
     * 
     * @param configuration
     *            new configuration file
     * @param configurationName
     *            path of the configuration link
     * @throws Exception
     */
    protected static void updateConfiguration(File configuration, String configurationName) throws Exception {
        ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

        // get old configuration name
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

            Response response = exec
                    .executeResponse(new String[] { "cp", configuration.getAbsolutePath(), INFOMAN_CONFIGURATION_PATH });
            if (response.getExitCode() != 0) {
                throw new Exception("unexpected exitCode during copy configuration: " + response.getErr());
            }
        } else {
            Response response = exec
                    .executeResponse(new String[] { "cp", configuration.getAbsolutePath(), INFOMAN_CONFIGURATION_PATH });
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
            // remove absolute path
            String newConfigurationFilename = getLinkTarget(configurationName);

            // delete the old configuration file if it exists and differs from the new configuration file
            if (oldConfigurationFilename != null && !configurationName.endsWith(oldConfigurationFilename)
                    && !newConfigurationFilename.equals(oldConfigurationFilename)) {
                org.apache.commons.io.FileUtils.forceDelete(new File(oldConfigurationFilename));
            }
        } catch (Exception ex) {
            log.error("runs during get old configuration filename into", ex);
        }
    }

    /**
     * remove old symbolic link.
     * 
     * @param linkFilename
     * @throws Exception
     */
    private static void removeOldConfigLink(String linkFilename) throws Exception {
        log.trace("removeOldConfigLink(...)");
        if (linkFilename.equals(INFOMAN_CONFIGURATION_FILENAME)
                || linkFilename.equals(INFOMAN_CONFIGURATION_FILENAME_FULLPATH)) {
            try {
                File target = SymbolicLinkUtil.readlink(new File(linkFilename));
                FileUtils.deleteQuietly(new File(linkFilename));
                FileUtils.deleteQuietly(new File(target.getAbsolutePath()));
            } catch (Exception ex) {
                log.error("cannot read configuration link", ex);
                throw new Exception(ex.getMessage());
            }
        } else {
            throw new Exception("unexpected configuration link name:'" + linkFilename + "'");
        }
    }
}
