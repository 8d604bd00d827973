package de.seldelia.infoman.gps;

import java.io.IOException;

/**
 * signals, that the time out of a channel occurs.
 */
public class GPSTimeoutException  extends IOException{

    public GPSTimeoutException()
    {
        super();
    }

    public GPSTimeoutException(String msg)
    {
        super(msg);
    }
	
}
