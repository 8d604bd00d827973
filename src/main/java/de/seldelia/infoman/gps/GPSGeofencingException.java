package de.seldelia.infoman.gps;

import java.io.IOException;

/**
 * signals, that the missing or specified geofencing-file is wrong. 
 */
public class GPSGeofencingException  extends IOException{

    public GPSGeofencingException()
    {
        super();
    }

    public GPSGeofencingException(String msg)
    {
        super(msg);
    }
	
}
