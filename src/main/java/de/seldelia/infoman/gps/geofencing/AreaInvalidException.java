package de.seldelia.infoman.gps.geofencing;

/**
 * This exception is thrown if the area configuration is not valid. 
 */
@SuppressWarnings("serial")
public class AreaInvalidException extends Exception {
    
    /**
     * Constructor
     */
    public AreaInvalidException() {
        super();
    }
    
    /**
     * Constructor
     * 
     * @param msg
     */
    public AreaInvalidException(final String msg) {
        super(msg);
    }
}
