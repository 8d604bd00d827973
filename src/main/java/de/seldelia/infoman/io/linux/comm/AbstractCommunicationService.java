package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanCommunication;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.StreamReaderRunnable;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of the linux communication services. Manages the communication
 * listeners and offers helpers around the ifconfig command.
 */
public abstract class AbstractCommunicationService
        implements InfomanCommunication {

    /** command to query the network interfaces */
    protected static final String IF_CONFIG_CMD = "ifconfig";

    /** object to execute commands */
    protected ExecService execService;

    /** listeners of communication service */
    private final Vector listeners = new Vector();

    /** status of class */
    private boolean configured;

    /** logger of the class */
    private Log log;

    /**
     * Constructor.
     *
     * @param log    logger for the implementation
     */
    protected AbstractCommunicationService(final Log log) {
        // Tracing happens only with the caller's logger, because the fallback logger is created
        // afterwards.
        if (log != null) {
            log.trace("AbstractCommunicationService()");
        }
        if (log != null) {
            this.log = log;
        } else {
            // The class object is cached in a static field on the first null logger, so later
            // instances skip the lookup. loadClass turns a missing class into
            // NoClassDefFoundError.
            this.log = LogFactory.getLog(abstractCommunicationServiceClass == null ? abstractCommunicationServiceClass =
                 loadClass("de.seldelia.infoman.io.linux.comm.AbstractCommunicationService"): abstractCommunicationServiceClass); // NOI18N
            this.log.warn("Logger instance for abstract class created. Given logger was null");
        }
    }

    /**
     * Adds the given info man communication listener.
     *
     * @param listener info man communication listener to add
     */
    public void addInfomanCommunicationListener(
            final InfomanCommunicationListener listener) {
        synchronized (this.listeners) {
            // A listener already registered is not added twice, so it is notified once per event.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Configuration of the communication interface . The given parameter map
     * containts all necessary informations to configure and connect the
     * activated communication interface. If the configuration was successfull
     * can be polled with the ask method <code>isConfigured</code>.
     *
     * @param connectionConfiguration map with all informations to configure
     *                                the communication interface
     *
     * @throws Exception if an error occurs during configuration
     *
     * @see #isConfigured
     */
    public void configureConnection(final Map connectionConfiguration)
            throws Exception {
        // Any call marks the service as configured; the map is not checked here and nothing shown
        // resets the flag.
        this.configured = true;
    }

    /**
     * Fires information message of transmission process.
     *
     * @param message information message of transmission
     */
    public void fireCommunicationInformation(final String message) {
        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            // A throwing listener is logged and skipped, so the remaining listeners are still
            // notified. The same holds for every fire and report method below.
            try {
                listener.communicationInformation(getType(), message);
            } catch (final Throwable ex) {
                this.log.error("fireCommunicationInformation() runs into", ex);
            }
        }
    }

    /**
     * Returns the informations about this communication interface. The
     * informations will print in the UI. Each switch of the getType method
     * implements its own way to supply the information.
     *
     * @return map with informations about this communication interface
     */
    public Map getInfos() {
        // A new empty map on each call; callers may change it freely.
        return new HashMap();
    }

    /**
     * Initialisiation of the service . The given parameter contains all of
     * necessary informations for the instance.
     *
     * @param properties properties configuration
     *
     * @throws Exception if an error occurs during initialisation
     */
    public void initService(final Properties properties)
            throws Exception {
        this.log.trace("initService()");
        // execService stays null until this runs, so the ifconfig helpers require initService to
        // have been called first. The cast fails if the shared registry holds another type under
        // "infoman.service.exec".
        this.execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
        this.log.trace("initService() - done");
    }

    /**
     * Whether the communication is configured.
     *
     * @return <code>true</code>, if configured; otherwise <code>false</code>
     */
    public boolean isConfigured() {
        return this.configured;
    }

    /**
     * Removes the given info man communication listener.
     *
     * @param listener info man communication listener to remove
     */
    public void removeInfomanCommunicationListener(
            final InfomanCommunicationListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Report communication exception.
     * 
     * @param ex reported exception
     */
    public void reportCommunicationError(final Throwable ex) {
        if ((this.log != null) && this.log.isDebugEnabled()) {
            this.log.debug(
                new StringBuffer("communication exception reported: ") // NOI18N
                         .append(ex.getMessage()).toString());
        }

        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            try {
                listener.communicationError(ex);
            } catch (final Throwable ex2) {
                this.log.error("notifyListeners() runs into", ex2);
            }
        }
    }

    /**
     * Reports successful transmission.
     */
    public void reportSuccesfulTransmission() {
        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            try {
                // The transmission size is always reported as 0.
                listener.successfulTransmission(0);
            } catch (final Throwable ex2) {
                this.log.error("notifyListeners() runs into", ex2);
            }
        }
    }

    /**
     * Fires before disconnect event.
     */
    protected void fireBeforeDisconnect() {
        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            try {
                listener.beforeDisconnect(getType());
            } catch (final Throwable ex2) {
                this.log.error("notifyListeners() runs into", ex2);
            }
        }
    }

    /**
     * Fires connection succesfully event.
     *
     * @param inetAddress inet address information
     */
    protected void fireConnect(final InetAddress inetAddress) {
        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            try {
                listener.connected(getType(), inetAddress);
            } catch (final Throwable ex2) {
                this.log.error("notifyListeners() runs into", ex2);
            }
        }
    }

    /**
     * Fires connection error.
     *
     * @param ex the thrown exception
     */
    protected void fireConnectionError(final IOException ex) {
        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            try {
                listener.connectionError(getType(), ex);
            } catch (final Throwable ex2) {
                this.log.error("notifyListeners() runs into", ex2);
            }
        }
    }

    /**
     * Fires disconnect event.
     */
    protected void fireDisconnect() {
        for (Enumeration en = this.listeners.elements();
                en.hasMoreElements();) {
            final InfomanCommunicationListener listener = (InfomanCommunicationListener)en.nextElement();

            try {
                listener.disconnected(getType());
            } catch (final Throwable ex2) {
                this.log.error("notifyListeners() runs into", ex2);
            }
        }
    }

    /**
     * Getter for the device inet address.
     *
     * @param device requested io device
     *
     * @return inet address of device
     *
     * @throws Exception if an error occurs during the execution
     */
    protected InetAddress getInetAddress(final String device)
            throws Exception {
        this.log.trace("getInetAddress(device)");

        Process process = null;
        String interfaceDescription = null;
        InetAddress[] addresses = null;

        try {
            process =
                this.execService
                        .execute(new String[] {
                                    AbstractCommunicationService.IF_CONFIG_CMD,
                                    device
                                });

            final StreamReaderRunnable streamReader =
                new StreamReaderRunnable(process.getInputStream());

            final Thread readerThread =
                new Thread(DefaultThreadGroup.getSharedInstance(), streamReader);

            // The reader thread is started before waitFor so the ifconfig output is drained while
            // the process runs; a process whose output pipe fills up can block and never exit.
            readerThread.start();

            final int exitCode = process.waitFor();

            if (exitCode != 0) {
                throw new Exception( // NOI18N
                    "unexpected exitCode: " + exitCode); // NOI18N
            }

            // Waits up to 30000 ms, i.e. 30 seconds, for the reader to reach end of stream after
            // the process exited. A reader still alive after that is treated as missing output,
            // not as an empty result.
            readerThread.join(30000);

            if (readerThread.isAlive()) { // reader did not finish in time
                this.log.warn("ifconfig returns no output");
                // let exception report parsing error to user

                throw new IOException("ifconfig returns no output");
            }

            // The bytes are decoded with the platform default charset.
            interfaceDescription = new String(streamReader.getByteArray());
            // Reached only when the command exited with 0 and the reader finished, so addresses is
            // never null below.
            addresses = this.parseIfconfigOutput(interfaceDescription);
        } catch (final IOException e) {
            throw e;
        } finally {
            // Destroys the process on every path, including the exit code and timeout exceptions
            // above.
            if (process != null) {
                process.destroy();
            }
        }

        if (addresses.length == 0) {
            if (this.log.isWarnEnabled()) {
                this.log.warn(new StringBuffer().append("no IPs found in '") // NOI18N
                             .append(interfaceDescription).append("'") // NOI18N
                             .toString());
            }

            // Callers get null, not an exception, when the interface reports no address.
            return null;
        }

        // Only the first address is used when the interface reports several.
        return addresses[0];
    }

    /**
     * Returns map of interface network informations.
     *
     * @param dev the network device, e.g. eth0
     *
     * @return map of interface network informations
     *
     * @throws IOException if the interface config cannot retrieved
     */
    protected Map getInterfaceConfig(final String dev)
            throws IOException {
        final ExecService.Response response =
            this.execService
                    .executeResponse(
                        new String[] { IF_CONFIG_CMD, dev });

        // A non-zero exit code throws before any parsing, so an unknown device never yields an
        // empty map.
        if (response.getExitCode() != 0) {
            throw new IOException("exitCode not 0");
        }

        return this.parseInterfaceConfig(response.getStd());
    }

    /**
     * Method should perform a test to determine if a network device is connected
     * or if not it is possible to use a service from this device.
     *
     * @param dev io device name
     *
     * @return <code>true</code>, if device is connected; otherwise
     *         <code>false</code>
     *
     * @throws IOException if the test cannot performed
     */
    protected boolean isNetDevConnected(final String dev)
            throws IOException {
        boolean result = false;
        Process process = null;

        try {
            process =
                this.execService
                        .execute(new String[] {
                                    AbstractCommunicationService.IF_CONFIG_CMD,
                                    dev
                                });

            // Only the exit code decides the result; the output is not read. A non-zero exit means
            // not connected, not an error.
            final int exitCode = process.waitFor();
            result = exitCode == 0;

            if (this.log.isTraceEnabled()) {
                this.log.trace(new StringBuffer()
                                .append("isNetDevConnected() ") // NOI18N
                                .append(dev).append(": ") // NOI18N
                                .append(result).toString());
            }
        } catch (final Exception ex) {
            this.log.error("isNetDevConnected() runs into", ex); // NOI18N
            // Any failure, including an interrupted waitFor, surfaces as IOException naming the
            // device. The cause is only logged, not attached.
            throw new IOException(
                new StringBuffer().append("can't test ").append(dev).append(
                    " interface").toString());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    /**
     * Reading IP Address from Ifconfig Output.
     *
     * @param interfaceDescriptions ifconfig output as string
     *
     * @return inet addresses found in the output
     *
     * @throws Exception if an error occurs during parsing of the output
     */
    protected InetAddress[] parseIfconfigOutput(
            final String interfaceDescriptions)
            throws Exception {
        this.log.debug("parseIfconfigOutput()");

        // Only output using the "inet addr:" form is recognised; without it the result is an empty
        // array, never null.
        final String MARKER = "inet addr:"; // NOI18N

        int index = 0;
        final Collection inetAddresses = new ArrayList();

        do {
            index = interfaceDescriptions.indexOf(MARKER, index);

            if (index > -1) {
                // Moving index past the marker makes the next indexOf search further on, so the
                // loop ends.
                index += MARKER.length();

                final int end = interfaceDescriptions.indexOf(' ', index);

                if (end == -1) {
                    throw new Exception("unexpected output");
                }

                final String inetAddress =
                    interfaceDescriptions.substring(index, end);
                // Every occurrence is collected in output order, so getInetAddress picks the first
                // one listed.
                inetAddresses.add(InetAddress.getByName(inetAddress));
            }
        } while (index > -1);

        final Object[] objs = inetAddresses.toArray();
        final InetAddress[] localAddresses = new InetAddress[objs.length];
        System.arraycopy(objs, 0, localAddresses, 0, objs.length);

        this.log.debug("parseIfconfigOutput() - end");

        return localAddresses;
    }

    /**
     * Parses output of the ifconfig command.
     *
     * @param ifconfig output of the ifconfig command
     *
     * @return map with with parsed values
     */
    protected Map parseInterfaceConfig(final String ifconfig) {
        final Map ifconfigMap = new HashMap();
        final StringTokenizer tokenizer = new StringTokenizer(ifconfig);

        String lastRow = null;

        while (tokenizer.hasMoreTokens()) {
            final String temp = tokenizer.nextToken();

            if (temp.startsWith("addr:") && "inet".equals(lastRow)) { // NOI18N
                final String inetAddress = temp.substring(5);

                ifconfigMap.put("inet addr", inetAddress); // NOI18N
            } else if (temp.startsWith("bytes:") // NOI18N
                        && (lastRow != null) && lastRow.equals("RX")) { // NOI18N
                final String rxBytes = temp.substring(6);

                ifconfigMap.put("RX bytes", rxBytes.trim()); // NOI18N
            } else if (temp.startsWith("bytes:") // NOI18N
                        && (lastRow != null) && lastRow.equals("TX")) { // NOI18N
                final String txBytes = temp.substring(6);

                ifconfigMap.put("TX bytes", txBytes.trim()); // NOI18N
            }

            lastRow = temp;
        }

        final StringTokenizer tokenizerRX = new StringTokenizer(ifconfig);

        while (tokenizerRX.hasMoreElements()) {
            final String temp = tokenizerRX.nextToken();

            if (!temp.equals("RX")) { // NOI18N
                continue;
            }

            // Assumes the first "RX" token is followed by exactly these five tokens in this order:
            // "packets:", "errors:", "dropped:", "overruns:", "frame:". Each substring length is
            // its prefix length, e.g. "packets:17" minus 8 characters gives "17". A shorter token
            // throws StringIndexOutOfBoundsException, and too few tokens throw
            // NoSuchElementException.
            final String rxPacket = tokenizerRX.nextToken().substring(8);
            ifconfigMap.put("RX packets", rxPacket); // NOI18N

            final String rxErr = tokenizerRX.nextToken().substring(7);
            ifconfigMap.put("RX errors", rxErr); // NOI18N

            final String rxDropp = tokenizerRX.nextToken().substring(8);
            ifconfigMap.put("RX dropped", rxDropp); // NOI18N

            final String rxOverr = tokenizerRX.nextToken().substring(9);
            ifconfigMap.put("RX overruns", rxOverr); // NOI18N

            final String rxFrame = tokenizerRX.nextToken().substring(6);
            ifconfigMap.put("RX frame", rxFrame); // NOI18N

            // Only the first "RX" occurrence is read; later RX lines do not overwrite these keys.
            break;
        }

        final StringTokenizer tokenizerTX = new StringTokenizer(ifconfig);

        while (tokenizerTX.hasMoreElements()) {
            final String temp = tokenizerTX.nextToken();

            if (!temp.equals("TX")) { // NOI18N
                continue;
            }

            // Same layout rule as the RX block, except the fifth token is "carrier:", which is 8
            // characters, e.g. "carrier:0" gives "0".
            final String txPacket = tokenizerTX.nextToken().substring(8);
            ifconfigMap.put("TX packets", txPacket); // NOI18N

            final String txErr = tokenizerTX.nextToken().substring(7);
            ifconfigMap.put("TX errors", txErr); // NOI18N

            final String txDropp = tokenizerTX.nextToken().substring(8);
            ifconfigMap.put("TX dropped", txDropp); // NOI18N

            final String txOverr = tokenizerTX.nextToken().substring(9);
            ifconfigMap.put("TX overruns", txOverr); // NOI18N

            final String txFrame = tokenizerTX.nextToken().substring(8);
            ifconfigMap.put("TX carrier", txFrame); // NOI18N

            break;
        }

        return ifconfigMap;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Callers see an Error instead of a checked exception, so the static lookup in the
            // constructor needs no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
    static Class abstractCommunicationServiceClass;
}
