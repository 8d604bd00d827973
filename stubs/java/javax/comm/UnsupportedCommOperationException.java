package javax.comm;

/**
 * Stand-in for {@code javax.comm.UnsupportedCommOperationException} of the Java Communications
 * API, written for Infoman's build (no Maven registry serves javax.comm).
 * Thrown when a port setting is not supported.
 */
public class UnsupportedCommOperationException extends Exception {

    /**
     * @param message the unsupported setting
     */
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
