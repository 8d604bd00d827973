package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for {@code javax.comm.CommPortIdentifier} of the Java Communications API,
 * written for Infoman's build (no Maven registry serves javax.comm).
 * A port name is the path of a device file (e.g. a pty like {@code /dev/pts/5}, a FIFO
 * or a plain file); a port is known when that path exists. Ownership is tracked within
 * this JVM as in the real API: a port opened and not yet closed is in use.
 */
public class CommPortIdentifier {

    /** identifiers by port name, so that ownership is shared by all lookups */
    private static final Map identifiers = new HashMap();

    private final String name;

    /** application owning the port, null while the port is free */
    private String owner;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * Gives the identifier of the port whose device file is {@code portName}.
     *
     * @param portName path of the device file
     * @return the identifier of that port
     * @throws NoSuchPortException if no file of that path exists
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (portName == null || !new File(portName).exists())
            throw new NoSuchPortException("no such port: " + portName);
        synchronized (identifiers) {
            CommPortIdentifier id = (CommPortIdentifier) identifiers.get(portName);
            if (id == null) {
                id = new CommPortIdentifier(portName);
                identifiers.put(portName, id);
            }
            return id;
        }
    }

    /**
     * Opens the port's device file for reading and writing.
     *
     * @param appName name of the owning application
     * @param timeout milliseconds to wait for another owner to close the port
     * @return the opened port
     * @throws PortInUseException if the port stays owned for {@code timeout} milliseconds,
     *             or its device file cannot be opened
     */
    public synchronized SerialPort open(String appName, int timeout) throws PortInUseException {
        long deadline = System.currentTimeMillis() + timeout;
        while (owner != null) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                throw new PortInUseException(name + " is owned by " + owner);
            try {
                wait(left);
            } catch (InterruptedException ex) {
                throw new PortInUseException(name + " is owned by " + owner);
            }
        }
        SerialPort port;
        try {
            port = new SerialPort(this, new File(name));
        } catch (IOException ex) {
            throw new PortInUseException("cannot open " + name + ": " + ex.getMessage());
        }
        owner = appName == null ? "Unknown Application" : appName;
        return port;
    }

    /** Frees the port; called by {@link SerialPort#close()}. */
    synchronized void release() {
        owner = null;
        notifyAll();
    }
}
