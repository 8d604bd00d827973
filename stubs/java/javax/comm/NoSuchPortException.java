package javax.comm;

/**
 * Stand-in for {@code javax.comm.NoSuchPortException} of the Java Communications API,
 * written for Infoman's build (no Maven registry serves javax.comm).
 * Thrown when no port (device file) of the given name exists.
 */
public class NoSuchPortException extends Exception {

    /**
     * @param message the port that was not found
     */
    public NoSuchPortException(String message) {
        super(message);
    }
}
