/*
 * Performs a modem firmware update as a task that runs in two phases with a process exit between
 * them. On the first call it moves the downloaded firmware under the home directory and verifies
 * its SHA-1. It then records the update state on the blackboard, writes a temporary config file
 * and exits the JVM. When the task is executed again and the blackboard's retry counter is
 * present, it reads back the stored file name and checksum and re-checks the file. It then runs
 * the external update program up to 30 times, switching the GSM power module on and off around it.
 * However the update ends, the blackboard keys and the firmware file are removed, the modem is
 * powered off and a reboot is requested.
 */
package de.seldelia.datasync.handler;

import de.seldelia.datasync.ChecksumInvalidException;
import de.seldelia.datasync.DataSyncHandler;
import de.seldelia.datasync.DataSyncTask;
import de.seldelia.datasync.DataSyncUtil;
import de.seldelia.datasync.DownloadDataSyncResource;
import de.seldelia.datasync.handler.util.InfomanUpdateUtil;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.StreamReaderRunnable;
import de.seldelia.infoman.io.linux.file.ChecksumUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.Blackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Handler perform Telit Modem firmware updates.
 */
public class TelitFirmwareUpdateHandler implements DataSyncHandler
{
    
    /**
     * Directory the firmware is moved into and the working directory of the update program; paths
     * are built by plain concatenation, so the trailing slash is required.
     */
    private static final String UPDATE_FILE_DIR = "/home/infoman/";

    /**
     * Fallback name, used only when no downloaded resource carries a "resource.name" property.
     */
    private static final String TELIT_MODEM_UPDATE_FILE = "firmware.bin";

    /**
     * Blackboard key holding the firmware file name, so the second phase can find the file after
     * the process exit.
     */
    public static final String BLACKBOARD_FIRMWARE_UPDATE_FILE = "update.telit.file";

    /**
     * Blackboard key holding the expected checksum, which is verified again in the second phase.
     */
    public static final String BLACKBOARD_FIRMWARE_UPDATE_FILE_CHKSUM = "update.telit.fileChecksum";

    /** Blackboard modem update mode (Boolean) */
    public static final String BLACKBOARD_FIRMWARE_UPDATE_MODE = "update.telit.mode";

    /** Blackboard reboot retry counter */
    public static final String BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY = "update.telit.rebootRetry";

    /** Blackboard handler which starts the modem update (String) */
    public static final String BLACKBOARD_FIRMWARE_UPDATE_TASK_HANDLER = "update.telit.taskHandler";

    /** Blackboard task id of the updateTelitModemTask (Long) */
    public static final String BLACKBOARD_FIRMWARE_UPDATE_TASK_ID = "update.telit.taskId";
    
    /**
     * External program, called with the serial device and the firmware path as its two arguments.
     */
    private static final String TELIT_MODEM_UPDATE_PROG = "/sbin/telitmodemfirmwareupdate";

    private static final Log log = LogFactory
                    .getLog(TelitFirmwareUpdateHandler.class);

    /** Maximum number of retries for the telit update command line utility */
    private static final int MAX_TELIT_UPDATE_RETRY = 30;

    /** Maximum number of retries for the telit reboot mechanism */
    private static final int MAX_TELIT_UPDATE_BOOT_RETRY = 50;
    
    /**
     * Resolved lazily by initPowerManagement; the "PWR_GSM" module is switched off before each
     * attempt and in the final cleanup, and on when the program prints "TurnOnModule".
     */
    private PowerManagement powerManagement;

    /**
     * Performs the Telit modem firmware update, restarting the program
     * before the update is run.
     * 
     * @param task Task to be executed
     * @param downloadedResources List of downloaded Resources, that may be processed in an own logic.
     * @param putResources List of resources to be uploaded to server.
     */
    public void executeDataSyncTask(DataSyncTask task, List downloadedResources,
                    List putResources) throws Exception 
    {
        // The checksum default is the text "null", which compareChecksum treats as "no checksum",
        // so without a matching resource no verification happens.
        String firmwareFileName = TELIT_MODEM_UPDATE_FILE;
        String firmwareFileChecksum = "null";
        int bootRetries=0;
        
        //clean directories before update
        InfomanUpdateUtil.cleanupDisks();
        //always reboot after the task
        task.setRebootAfterSuccessful(true);

        // Every resource with a "resource.name" property overwrites the file name and checksum, so
        // with several such resources the last one wins.
        if (downloadedResources != null) {
            Iterator it = downloadedResources.iterator();
            while (it.hasNext()) {
                DownloadDataSyncResource resource = (DownloadDataSyncResource) it
                                .next();
                if ((resource.getProperties() != null)
                                && (ConfigParserUtil
                                                .isConfigurationAvailable(
                                                                resource
                                                                                .getProperties(),
                                                                "resource.name"))) {
                    firmwareFileName = resource.getProperties().getProperty(
                                    "resource.metainfo.file_name");

                    firmwareFileChecksum = resource.getProperties()
                                    .getProperty("resource.checksum");

                    // The file is moved only when it is not a directory; the target is deleted
                    // first because commons-io moveFile refuses to overwrite an existing
                    // destination.
                    if ((resource.getFile() != null)
                                    && !(resource.getFile().isDirectory())) {
                        File writeFile = new File(new StringBuffer(
                                        UPDATE_FILE_DIR).append(firmwareFileName).toString());
                        FileUtils.deleteQuietly(writeFile);
                        FileUtils.moveFile(resource.getFile(),
                                        writeFile);
                    }
                }
            }
        }

        // Must run before both branches, because the update attempts and the finally block both
        // use powerManagement.
        initPowerManagement();
        File updateProg = new File(TELIT_MODEM_UPDATE_PROG);

        //  evaluat the blackboard if we are during the task
        //  executed over a reboot
        File firmware = null;
        Blackboard blackboard = DataSyncUtil.getInfomanBlackboard();

        
        // The presence of the retry counter marks that the first phase already ran; its absence
        // means this is the first call.
        if (!blackboard.contains(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY)) {
            //first run
            firmware = new File(new StringBuffer(UPDATE_FILE_DIR).append(firmwareFileName).toString());
            // Verifying before any blackboard write means a bad download throws
            // ChecksumInvalidException before any state is stored or the process exits.
            compareChecksum(firmware, firmwareFileChecksum);

            //create blackboard param and than shutdown
            blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_MODE, Boolean.TRUE);
            blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_TASK_ID, new Long(
                            task.getTaskId()));
            blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_TASK_HANDLER, task
                            .getIdentifier());
            blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_FILE, firmwareFileName);
            blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_FILE_CHKSUM,
                            firmwareFileChecksum);
            // The counter is written with 0 and becomes the marker checked at the top of the next
            // run.
            blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY, new Integer(
                            0));
            // Does not return: the JVM exits, so the update code below is reached only in the
            // second phase.
            shutdownforModemUpdate();

        } else {
            // A stored value of the wrong type, such as a ClassCastException on the counter,
            // clears all six keys so the next run starts as a first call; the error is rethrown
            // with only its message.
            try {
                //run after restart: read the stored update state
                bootRetries = ((Integer)blackboard.get(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY))
                                .intValue();
    
                firmware = new File(new StringBuffer(UPDATE_FILE_DIR).append(
                                (String) blackboard.get(BLACKBOARD_FIRMWARE_UPDATE_FILE))
                                .toString());
                firmwareFileChecksum = (String)blackboard.get(BLACKBOARD_FIRMWARE_UPDATE_FILE_CHKSUM);
            } catch (Exception ex) {
                log.error("Telit Modem Update Failed runs into:", ex);
                //dont do further retries and reset!
                task.setRebootAfterFinished(true);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_MODE);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_TASK_ID);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_TASK_HANDLER);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_FILE);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_FILE_CHKSUM);
                
                throw new Exception(ex.getMessage());
            }

            // Each restart that finds the temporary config missing adds one, so after 50 such
            // restarts the run that reads 50 gives up, clears the state and deletes the firmware.
            if (bootRetries >= MAX_TELIT_UPDATE_BOOT_RETRY) {
                log.fatal("Telit Modem Update Failed, even after reboot tries: "
                                + bootRetries);
                //don't do further reboots and reset!
                task.setRebootAfterFinished(true);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_MODE);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_TASK_ID);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_TASK_HANDLER);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_FILE);
                blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_FILE_CHKSUM);
                FileUtils.deleteQuietly(firmware);     
                throw new Exception("max reboot tries reached");
            } else if (!(new File("/var/run/infoman/infoman.properties")).exists()) {
                //temporary config is missing: count the retry and restart again
                bootRetries++;
                // setModemConfigFile writes this file just before the exit. If it is gone on the
                // next run, the counter is raised, the file is rewritten and the process exits
                // again. The log calls this a power loss.
                log.warn("reboot try due to PowerLoss" + bootRetries);
                blackboard.put(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY,
                                new Integer(bootRetries));
                // Exits like the first phase; when the file exists, control falls through to the
                // update.
                shutdownforModemUpdate();
            }
        }

        //execute the update
        Message msg = new Message();
        // Counts attempts; msg keeps the error output and exit code of the latest failed attempt,
        // which becomes the exception message.
        int retry = 0;
        boolean updateDone = false;

        try {
            // Checked again against the blackboard value, since the file lay on disk across the
            // restart.
            compareChecksum(firmware,
                            firmwareFileChecksum);
            // Up to 30 attempts; an exception from updateTelitModem, such as a missing temporary
            // config, ends the loop at once instead of counting as a failed attempt.
            for (; retry < MAX_TELIT_UPDATE_RETRY; retry++) {

                updateDone = updateTelitModem(firmware,
                                updateProg, msg);
                if (updateDone) break;
            }
            if (!updateDone) throw new Exception(msg.message);
        } finally {
            task.setRebootAfterFinished(true);
            blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_MODE);
            blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_TASK_ID);
            blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_TASK_HANDLER);
            blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_REBOOT_RETRY);
            blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_FILE);
            blackboard.remove(BLACKBOARD_FIRMWARE_UPDATE_FILE_CHKSUM);
            FileUtils.deleteQuietly(firmware);     
            log.info("updateTelitModem() disable modem");
            powerManagement.setModuleState("PWR_GSM", false);
        }
    }
    
    
    /**
     * Initializes power management instance variable.
     * 
     * @throws IOException
     */
    protected synchronized void initPowerManagement() throws IOException
    {
        log.trace("initPowerManagement()");
        // Synchronized lazy lookup; on failure the field stays null so a later call retries, and
        // non-IO exceptions are wrapped into IOException.
        if (powerManagement == null) {
            try {
                powerManagement = (PowerManagement)InfomanIOUtil
                                .getSharedInstance().getServiceImpl(
                                                "infoman.service.power");
            } catch (IOException ex) {
                powerManagement = null;
                throw ex;
            } catch (Exception ex) {
                powerManagement = null;
                throw new IOException("runs during create service into "
                                + ex.getMessage());
            }
        }
        log.trace("initPowerManagement() done");
    }


    /**
     * create a temporary config file from current 
     * loaded config file plus modem update config part
     * 
     * @throws IOException
     */
    protected void setModemConfigFile() throws IOException
    {
        log.trace("setModemConfigFile()");
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Its existence is what the second phase checks. Its content is the home config, when
            // present, followed by a header and the bundled modem update properties.
            File tmpConfig = new File("/var/run/infoman", "infoman.properties");
            FileUtils.forceMkdir(tmpConfig.getParentFile());

            File infomanProperties = new File("/home/infoman/infoman.properties");
            if (infomanProperties.exists()) {
                FileUtils.copyFile(infomanProperties, tmpConfig);
            }

            // Append mode keeps the copied home config ahead of the modem update section.
            out = new FileOutputStream(tmpConfig, true);
            out.write("\n\n#----- Modem Update Config -------\n".getBytes());
            
            in = getClass().getResourceAsStream("modem.update.properties");
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }


    /**
     * compares a checksum of a file against an expected one and raises an Exception if they don't match
     * 
     * @param file firmware binary to checksum
     * @param expectedChecksum the checksum to verify with
     * 
     * @throws IOException Error reading the file
     * @throws ChecksumInvalidException Checksums don't match
     */
    private void compareChecksum(File file, String expectedChecksum) throws IOException, ChecksumInvalidException
    {
        // Both null and the text "null", in any case, skip verification; the latter is the default
        // when no resource supplied a checksum.
        if ((expectedChecksum == null) || "null".equalsIgnoreCase(expectedChecksum)) {
            log.info("no firmwarefile checksum found");
        } else {
            // SHA-1 is compared with a case-sensitive String.equals, so the expected value must
            // match ChecksumUtil's output format exactly.
            String calculatedChecksum = ChecksumUtil.getChecksum(file.getAbsolutePath(), "sha1");
            if (!calculatedChecksum.equals(expectedChecksum)) {
                throw new ChecksumInvalidException(file, expectedChecksum, calculatedChecksum);
            }
        }
    }


    /**
     * Shutdown the infoman to perform the modem update 
     * 
     * @throws IOException
     */
    private void shutdownforModemUpdate() throws IOException
    {
        // The config is written before the exit so it exists when the task resumes.
        setModemConfigFile();
        //sleep a moment before exiting
        try {
            // A one-second pause precedes the exit; an interruption is only logged and the exit
            // still happens.
            Thread.sleep(1000);
        } catch (Exception ex) {
            log.error("runs into:",ex);
        }
        
        // Ends the JVM with a nonzero status; no statement after a call to this method runs in
        // this process.
        System.exit(-1);
    }


    /**
     *  execute telit update and output stream handling
     * 
     * @param firmware
     * @param updateProg
     * @param response receives the error output and exit value on failure
     * 
     * @return flag if execution was successful
     * 
     * @throws Exception starting the procedure failed
     */
    private boolean updateTelitModem(File firmware,
                    File updateProg, Message response) throws Exception
    {

        if (log.isTraceEnabled()) {
            log
                            .trace("updateTelitModem() started. "
                                            + updateProg.getAbsoluteFile()
                                            + "  "
                                            + firmware.getAbsolutePath());
        }

        //the temporary config must exist before the update is run
        if (!(new File("/var/run/infoman/infoman.properties")).exists()) {
            throw new Exception("update done without temporary properties");
        }

        // The modem is powered off and given two seconds before the program starts; the program's
        // output later signals when to power it back on.
        log.info("updateTelitModem() disable modem");
        powerManagement.setModuleState("PWR_GSM", false);
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
            log.error("runs into:",ex);
        }
        
        // execute the update
        ExecService execService = (ExecService)InfomanIOUtil
                        .getSharedInstance().getServiceImpl(
                                        "infoman.service.exec");
        // The program gets the serial device and the firmware's absolute path, and runs in
        // UPDATE_FILE_DIR.
        Process process = execService.execute(new String[] {
                        updateProg.getAbsolutePath(), "/dev/ttySA0",
                        firmware.getAbsolutePath() }, null, new File(UPDATE_FILE_DIR));

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));

        // Stderr is drained on its own thread so the process cannot block on a full error pipe
        // while stdout is read here; its bytes become the failure message.
        StreamReaderRunnable errReader = new StreamReaderRunnable(process
                        .getErrorStream());
        Thread errReaderThread = new Thread(DefaultThreadGroup
                        .getSharedInstance(), errReader);
        errReaderThread.start();

        // read the command output
        String line = null;
        // Each stdout line is logged; every line containing "TurnOnModule" switches the GSM module
        // on, so repeated markers switch it on again.
        while ((line = reader.readLine()) != null) {
            log.info(line);
            if (StringUtils.contains(line, "TurnOnModule")) {
                powerManagement.setModuleState("PWR_GSM", true);
                log.info("updateTelitModem() enable Modem");
            }
        }
        while ((line = reader.readLine()) != null) {
            log.trace(line);
        }

        // wait for process termination
        try {
            // An interrupt becomes an IllegalStateException, which escapes the retry loop rather
            // than counting as a failed attempt.
            process.waitFor();
        } catch (InterruptedException ex) {
            throw new IllegalStateException(
                            "executeBlocking() runs into an InterruptedException");
        }

        // wait for err Reader Thread to complete;
        try {
            // Joining after waitFor ensures the reader holds all error bytes before they are read
            // below.
            errReaderThread.join();
            log
                            .trace("getResponse() error reader thread joined");
        } catch (InterruptedException ex) {
            log.error(
                            "getResponse() runs during join errReaderThread into",
                            ex);
        }

        // Exit code 0 is the only success signal; the success message is logged at info level, but
        // only when trace logging is enabled.
        if (process.exitValue() == 0) {
            // successful
            if (log.isTraceEnabled()) {
                log
                                .info("updateTelitModem() successfully finished. "
                                                + updateProg.getAbsoluteFile()
                                                + "  "
                                                + firmware.getAbsolutePath());
            }
            return true;
        }
        // update failed, keep error output and exit value
        response.message = new String(errReader.getByteArray());
        // Appends the exit code to the decoded stderr text; for example, stderr "timeout" with
        // exit code 2 gives "timeout:2". The bytes are decoded with the platform default charset.
        response.message = response.message + ":" + process.exitValue();

        if (log.isTraceEnabled()) {
            log
                            .info("updateTelitModem() failed. "
                                            + updateProg.getAbsoluteFile()
                                            + "  "
                                            + firmware.getAbsolutePath()
                                            + " exit response:"
                                            + response.message);
        }
        return false;
    }

    /**
     * Holds the error response of a failed update run.
     */
    class Message {
        /**
         * Mutable holder that lets updateTelitModem return the failure text alongside its boolean
         * result; it is null until an attempt fails.
         */
        String message;
    }
}
