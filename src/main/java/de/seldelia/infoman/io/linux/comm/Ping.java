package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a delegated ping implementation.
 */
public final class Ping {
    
    /**
     * pingClass is still null here; the expression loads the class by name and caches it there.
     */
    private static final Log log =
            LogFactory.getLog(
                    Ping.pingClass == null ? (Ping.pingClass = loadClass("de.seldelia.infoman.io.linux.comm.Ping")) :
                        Ping.pingClass);
    
    /**
     * ExecService that has to be used to execute the ping command.
     */
    protected static ExecService sharedExecService = null;
    
    /**
     * Ping command
     */
    private static final String PING_CMD = "ping";
    
    /**
     * Delimiter for time
     */
    private static final String TIME_PREFIX = "time=";
    
    /**
     * Prefix of a successful ping round trip
     */
    private static final String ICMP_RESPONSE_PREFIX = "icmp_seq=";
    
    
    /**
     * Protected constructor
     */
    protected Ping() {
    }
    
    
    /**
     * Ping the address.
     * @param address address to ping
     * @return round trip time for one package
     * @throws UnknownHostException if host is no unknown
     * @throws NoRouteToHostException if the no ping delivery was possible
     * @throws SocketTimeoutException if a round trip isn't successful 
     * @throws IllegalStateException if ping fails cause internal problems with the operating system    
     */
    public static float ping(InetAddress address) throws UnknownHostException, 
            NoRouteToHostException, SocketTimeoutException, IllegalStateException {
        // one round trip
        return Ping.ping(address, 1)[0];    
    }
    
    
    /**
     * Ping the address for <code>count</code> times.
     * @param address address to ping
     * @param count count of repetitions to ping
     * @return round trip time for each package 
     * @throws UnknownHostException if host is no unknown
     * @throws NoRouteToHostException if the no ping delivery was possible
     * @throws SocketTimeoutException if a round trip isn't successful   
     * @throws IllegalStateException if ping fails cause internal problems with the operating system    
     */
    public static float[] ping(InetAddress address, int count) throws UnknownHostException, 
            NoRouteToHostException, SocketTimeoutException {
        // Only negative counts are rejected; zero passes this check.
        if (count < 0) {
            throw new IllegalArgumentException("parameter count must be mor then 0");
        }
        final ExecService exec = Ping.getExecService();
        final String[] params = new String[] {PING_CMD, "-c", Integer.toString(count), address.getHostAddress()};
        
        ExecService.Response response;
        try {
            response = exec.executeResponse(params);
        } catch (IOException ex) {   
            log.error("runs into", ex);
            // A failure to start the command surfaces as IllegalStateException, not as one of the
            // declared network exceptions.
            throw new IllegalStateException(ex.getMessage());    
        }
        
        // Only exit code 0 is parsed for times. Any other code is mapped by the text of stderr,
        // and for timeouts also stdout.
        switch (response.getExitCode()) {
            // successful 
            case 0:
                try {
                    return Ping.parseRoundTripTime(response.getStd(), count);
                } catch (IOException ex) {
                    log.error("runs into", ex);
                    // The message carries the raw ping output that failed to parse.
                    throw new IllegalStateException(response.getStd());    
                }
            default:
                // If no known text matches, the raw stderr becomes the message of the
                // IllegalStateException at the end.
                final String err = response.getErr(); 
                // no route to target
                if (err.indexOf("Network is unreachable") > 0) {
                    throw new NoRouteToHostException();
                }
                // unkown host
                else if (err.indexOf("Unknown host") > 0) {
                    throw new UnknownHostException(address.getHostAddress());
                }
                // round trip not successful
                else if (err.indexOf("0 packets received") > 0
                        || (response.getStd() != null && response.getStd().indexOf("0 packets received") > 0)) {
                    throw new SocketTimeoutException();
                }
                throw new IllegalStateException(err);    
        }
    }

    
    /**
     * Get the exec service that has to be used. If not exits it tries to create one.
     * @return exec service that has to be used
     * @throws IllegalStateException if retrieving the exec service fails
     */
    protected static synchronized ExecService getExecService() throws IllegalStateException {
        // Looked up once and cached. A failed lookup leaves the field null, so the next call
        // retries. synchronized keeps concurrent first calls from running the lookup twice.
        if (sharedExecService == null) {
            try {
                sharedExecService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
            } catch (Exception ex) {
                log.error("runs into", ex);
                throw new IllegalStateException(ex.getMessage());    
            }
        }
        return sharedExecService;
    }
    
    
    /**
     * Parse round trip time for each ping.
     * @param out response to parse well formatted
     * @param count number of corresponding rows the round trip times has
     * @return round trip time
     * @throws IOException if it goes wrong weile parsing the response
     */
    protected static float[] parseRoundTripTime(String out, int count) throws IOException {
        // Entries without a matching reply line stay 0.0, so fewer replies than count are not
        // reported as an error here.
        final float[] routTripTimes = new float[count];
        // rows
        final BufferedReader reader = new BufferedReader(new StringReader(out));
        int index = 0;
        while (true) {
            final String line = reader.readLine();
            if (line != null) {
                // round trip row
                if (line.indexOf(ICMP_RESPONSE_PREFIX) > 0 && line.indexOf(TIME_PREFIX) >= 0) {
                    routTripTimes[index] = parseTime(line.substring(line.indexOf(TIME_PREFIX)+TIME_PREFIX.length()));
                    index++;
                    // all needed event values parsed
                    if (index == count) {
                        // Stops at count so extra reply lines cannot run past the end of the
                        // array.
                        break;
                    }
                }
            }
            else {
                // all round trips done
                break;
            }
        }
        return routTripTimes;
    }
    
    /**
     * Parse time value and returns it.
     * @param time time to parse
     * @return parsed time as float value
     */
    protected static float parseTime(String time) {
        // The text must contain ms; otherwise indexOf returns -1 and substring throws. "0.42 ms"
        // gives 0.42, in milliseconds.
        return Float.parseFloat(time.substring(0, time.indexOf("ms")).trim());
    }

    

    static Class pingClass;
    
    /**
     * Loads a class.
     * @param className classname to load
     * @return loaded class
     * @throws NoClassDefFoundError if classes are not exists in the system
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
