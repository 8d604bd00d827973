/*
 * Runs the external msvc command with a one-letter option and a service name through the shared
 * exec service, giving each service-control action its own option. Every public method goes
 * through execMsvcCommand, which returns trimmed standard output on exit code 0 and turns other
 * results into exceptions. Exit code 1 with "no such service" in stderr becomes
 * NoSuchServiceException unless the quiet flag is set, in which case the stderr text is returned
 * instead. restart depends on that exception to skip a missing service before starting it.
 */
package de.seldelia.infoman.io.linux.msvc;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MSVC {

    private static final Log log = LogFactory.getLog(MSVC.class);
    private static final String DEFAULT_MSVC_EXECUTABLE = "msvc";

    protected MSVC() {}


    public static void alarm(String service) throws IOException {
        execMsvcCommand("-a", service);
    }

    public static void continueService(String service) throws IOException {
        execMsvcCommand("-c", service);
    }

    public static int getPID(String service) throws IOException {
        String result = null;

        // The trimmed stdout must be a plain integer; any other text makes parseInt fail, and that
        // failure is rethrown as an IOException wrapping it.
        result = execMsvcCommand("-g", service);
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException ex) {
            throw new IOException(ex);
        }
    }

    public static void hangup(String service) throws IOException {
        execMsvcCommand("-h", service);
    }

    public static void interrupt(String service) throws IOException {
        execMsvcCommand("-i", service);
    }

    public static void kill(String service) throws IOException {
        execMsvcCommand("-k", service);
    }

    public static void pause(String service) throws IOException {
        execMsvcCommand("-p", service);
    }

    /**
     * Only a missing service during stop is ignored, and it is logged at trace level, so start
     * still runs. Any other stop failure propagates and start is skipped.
     */
    public static void restart(MinitService service) throws IOException {
        try {
            stop(service.getName());
        } catch (NoSuchServiceException ex) {
            log.trace("restart() stop failed, service doesn't exist: " + ex.getMessage());
        }
        start(service);
    }

    /**
     * The service's respawn flag picks the option: "-u" when respawn is enabled, "-o" to run it
     * once.
     */
    public static void start(final MinitService service) throws IOException {
        if (service.isRespawn()) {
            if (log.isTraceEnabled()) {
                log.trace("start() " + service + " started with enabled respawning");
            }
            start(service.getName());
        } else {
            if (log.isTraceEnabled()) {
                log.trace("start() " + service + " started once");
            }
            startOnce(service.getName());
        }
    }

    public static void start(String service) throws IOException {
        execMsvcCommand("-u", service);
    }

    public static void startOnce(String service) throws IOException {
        execMsvcCommand("-o", service);
    }

    public static void startOnce(MinitService service) throws IOException {
        startOnce(service.getName());
    }

    public static void stop(final MinitService service) throws IOException {
        stop(service.getName());
    }

    public static void stop(String service) throws IOException {
        execMsvcCommand("-d", service);
    }

    public static void stopQuietly(final MinitService service) throws IOException {
        stopQuietly(service.getName());
    }

    /**
     * With the quiet flag, stopping an unknown service returns the stderr text instead of
     * throwing; other failures still throw.
     */
    public static void stopQuietly(String service) throws IOException {
        execMsvcCommand("-d", service, true);
    }

    public static void terminate(String service) throws IOException {
        execMsvcCommand("-t", service);
    }

 
    protected static String execMsvcCommand(String option, String service) throws IOException {
        return execMsvcCommand(option, service, false);
    }

    protected static String execMsvcCommand(String option, String service, boolean quietly) throws IOException {
        ExecService           exec     = null;
        ExecService.Response  response = null;

        try {
            // Any failure in lookup, cast or execution is logged with its cause, then rethrown as
            // an IOException carrying only the message.
            exec = ((ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec"));
            response = exec.executeResponse(new String[]{DEFAULT_MSVC_EXECUTABLE, option, service});
        } catch (Exception ex) {
            log.error("runs into", ex);
            throw new IOException(ex.getMessage());
        }

        switch (response.getExitCode()) {
        case 0:
            return response.getStd().trim();
        case 1:
            // The message is matched as a substring of trimmed stderr. Exit code 1 with other
            // stderr text falls through to the generic IOException below, as do all exit codes
            // other than 0 and 1.
            if (response.getErr().trim().indexOf("no such service") >= 0) {
                if (! quietly) {
                    throw new NoSuchServiceException(response.getErr().trim());
                } else {
                    return response.getErr().trim();
                }
            }
            break;
        default:
            break;
        }
        throw new IOException(response.getErr().trim());

    }

}
