package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for {@code javax.comm.SerialPort} of the Java Communications API, written for
 * Infoman's build (no Maven registry serves javax.comm).
 * Works on the port's device file (a pty, FIFO or plain file), opened for reading and
 * writing; a plain file is read from its start and written by appending.
 * The serial parameters are recorded and applied with {@code stty -F <path>} (raw mode),
 * failures of which are ignored (a FIFO or plain file has no line settings).
 * With a receive timeout enabled a read returns what is available or waits at most the
 * timeout; on timeout {@code read()} gives -1 and {@code read(byte[]...)} gives 0, as the
 * real API does (a read for an InputStreamReader waits on, as on the board's VM). Without it a read
 * waits until data arrives or the port is closed.
 */
public class SerialPort {

    private static final Log log = LogFactory.getLog(SerialPort.class);

    /** 5 data bits */
    public static final int DATABITS_5 = 5;
    /** 6 data bits */
    public static final int DATABITS_6 = 6;
    /** 7 data bits */
    public static final int DATABITS_7 = 7;
    /** 8 data bits */
    public static final int DATABITS_8 = 8;
    /** 1 stop bit */
    public static final int STOPBITS_1 = 1;
    /** 2 stop bits */
    public static final int STOPBITS_2 = 2;
    /** 1.5 stop bits */
    public static final int STOPBITS_1_5 = 3;
    /** no parity */
    public static final int PARITY_NONE = 0;
    /** odd parity */
    public static final int PARITY_ODD = 1;
    /** even parity */
    public static final int PARITY_EVEN = 2;
    /** mark parity */
    public static final int PARITY_MARK = 3;
    /** space parity */
    public static final int PARITY_SPACE = 4;
    /** no flow control */
    public static final int FLOWCONTROL_NONE = 0;
    /** RTS/CTS flow control on input */
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    /** RTS/CTS flow control on output */
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    /** XON/XOFF flow control on input */
    public static final int FLOWCONTROL_XONXOFF_IN = 4;
    /** XON/XOFF flow control on output */
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    /** pause between two looks for input, in milliseconds */
    private static final long POLL_INTERVAL = 10;

    private final CommPortIdentifier identifier;
    private final File device;
    private final RandomAccessFile file;
    private final FileInputStream fileIn;
    private final OutputStream fileOut;
    private final InputStream in;
    private final OutputStream out;

    private volatile boolean closed;
    private volatile boolean receiveTimeoutEnabled;
    private volatile int receiveTimeout;

    private int baudRate = 9600;
    private int dataBits = DATABITS_8;
    private int stopBits = STOPBITS_1;
    private int parity = PARITY_NONE;
    private int flowControl = FLOWCONTROL_NONE;

    /** Opens {@code device} for reading and writing; used by {@link CommPortIdentifier#open}. */
    SerialPort(CommPortIdentifier identifier, File device) throws IOException {
        this.identifier = identifier;
        this.device = device;
        // one read-write descriptor: does not block on a FIFO without a peer
        this.file = new RandomAccessFile(device, "rw");
        this.fileIn = new FileInputStream(file.getFD());
        this.fileOut = device.isFile() ? new FileOutputStream(device, true) : new FileOutputStream(file.getFD());
        this.in = new PortInputStream();
        this.out = new PortOutputStream();
    }

    /**
     * @return the stream reading from the port
     * @throws IOException if the port is closed
     */
    public InputStream getInputStream() throws IOException {
        checkOpen();
        return in;
    }

    /**
     * @return the stream writing to the port
     * @throws IOException if the port is closed
     */
    public OutputStream getOutputStream() throws IOException {
        checkOpen();
        return out;
    }

    /**
     * Makes reads wait at most {@code rcvTimeout} milliseconds for data.
     *
     * @param rcvTimeout the receive timeout in milliseconds
     * @throws UnsupportedCommOperationException if the timeout is negative
     */
    public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException {
        if (rcvTimeout < 0)
            throw new UnsupportedCommOperationException("negative receive timeout: " + rcvTimeout);
        receiveTimeout = rcvTimeout;
        receiveTimeoutEnabled = true;
    }

    /**
     * @return whether a receive timeout is enabled
     */
    public boolean isReceiveTimeoutEnabled() {
        return receiveTimeoutEnabled;
    }

    /**
     * Sets baud rate, data bits, stop bits and parity.
     *
     * @param baudrate the baud rate
     * @param dataBits one of the DATABITS_ constants
     * @param stopBits one of the STOPBITS_ constants
     * @param parity one of the PARITY_ constants
     * @throws UnsupportedCommOperationException if a value is not supported
     */
    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (baudrate <= 0 || dataBits < DATABITS_5 || dataBits > DATABITS_8
                || stopBits < STOPBITS_1 || stopBits > STOPBITS_1_5 || parity < PARITY_NONE || parity > PARITY_SPACE)
            throw new UnsupportedCommOperationException("unsupported parameters: " + baudrate + " " + dataBits
                    + " " + stopBits + " " + parity);
        this.baudRate = baudrate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        applySettings();
    }

    /**
     * Sets the flow control.
     *
     * @param flowcontrol FLOWCONTROL_NONE or an or-ed set of the other FLOWCONTROL_ constants
     * @throws UnsupportedCommOperationException if the value is not supported
     */
    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
        if ((flowcontrol & ~(FLOWCONTROL_RTSCTS_IN | FLOWCONTROL_RTSCTS_OUT | FLOWCONTROL_XONXOFF_IN
                | FLOWCONTROL_XONXOFF_OUT)) != 0)
            throw new UnsupportedCommOperationException("unsupported flow control: " + flowcontrol);
        this.flowControl = flowcontrol;
        applySettings();
    }

    /**
     * Closes the device file and frees the port. Reads waiting on the port end with an
     * IOException.
     */
    public void close() {
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        try {
            fileOut.close();
            file.close();
        } catch (IOException ex) {
            log.warn("closing " + device + " failed", ex);
        }
        identifier.release();
    }

    private void checkOpen() throws IOException {
        if (closed)
            throw new IOException("port " + device + " is closed");
    }

    /** Applies the recorded settings with stty; a device without line settings is left as it is. */
    private void applySettings() {
        boolean rtscts = (flowControl & (FLOWCONTROL_RTSCTS_IN | FLOWCONTROL_RTSCTS_OUT)) != 0;
        boolean xonxoff = (flowControl & (FLOWCONTROL_XONXOFF_IN | FLOWCONTROL_XONXOFF_OUT)) != 0;
        String[] cmd = new String[] { "stty", "-F", device.getPath(), "raw", "-echo", String.valueOf(baudRate),
                "cs" + dataBits, stopBits == STOPBITS_1 ? "-cstopb" : "cstopb",
                parity == PARITY_NONE ? "-parenb" : "parenb", parity == PARITY_ODD ? "parodd" : "-parodd",
                rtscts ? "crtscts" : "-crtscts", xonxoff ? "ixon" : "-ixon", xonxoff ? "ixoff" : "-ixoff" };
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            p.getOutputStream().close();
            if (!p.waitFor(2, TimeUnit.SECONDS))
                p.destroy();
            else if (p.exitValue() != 0)
                log.debug("stty could not set " + device + " (no tty?)");
        } catch (Exception ex) {
            log.debug("stty failed for " + device, ex);
        }
    }

    /**
     * Reads what is available, waiting for data at most the receive timeout if enabled.
     *
     * @return the number of bytes read, 0 on timeout
     */
    private int readAvailable(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        long deadline = receiveTimeoutEnabled ? System.currentTimeMillis() + receiveTimeout : Long.MAX_VALUE;
        boolean byReader = false;
        while (true) {
            checkOpen();
            int available = fileIn.available();
            if (available > 0)
                return Math.max(0, fileIn.read(b, off, Math.min(available, len)));
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 && !(byReader || (byReader = readByReader())))
                return 0;
            try {
                Thread.sleep(Math.max(1, Math.min(POLL_INTERVAL, left)));
            } catch (InterruptedException ex) {
                throw new InterruptedIOException("read on " + device + " interrupted");
            }
        }
    }

    /**
     * A read for a {@code java.io.InputStreamReader} waits on past the receive timeout: the board VM's reader
     * reads again after a 0-byte read, this machine's fails on it ("Underlying input stream returned zero bytes").
     */
    private static boolean readByReader() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (int i = 0; i < trace.length && i < 8; i++)
            if (trace[i].getClassName().equals("sun.nio.cs.StreamDecoder"))
                return true;
        return false;
    }

    /** Input stream of the port; closing it leaves the port open (see {@link SerialPort#close()}). */
    private class PortInputStream extends InputStream {

        public int read() throws IOException {
            byte[] b = new byte[1];
            return readAvailable(b, 0, 1) == 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return readAvailable(b, off, len);
        }

        public int available() throws IOException {
            checkOpen();
            return fileIn.available();
        }
    }

    /** Output stream of the port; closing it leaves the port open (see {@link SerialPort#close()}). */
    private class PortOutputStream extends OutputStream {

        public void write(int b) throws IOException {
            checkOpen();
            fileOut.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            checkOpen();
            fileOut.write(b, off, len);
        }
    }
}
