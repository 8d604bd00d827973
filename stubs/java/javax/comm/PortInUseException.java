package javax.comm;

/**
 * Stand-in for {@code javax.comm.PortInUseException} of the Java Communications API,
 * written for Infoman's build (no Maven registry serves javax.comm).
 * Thrown when a port is owned by another application or its device file cannot be opened.
 */
public class PortInUseException extends Exception {

    /**
     * @param message why the port could not be opened
     */
    public PortInUseException(String message) {
        super(message);
    }
}
