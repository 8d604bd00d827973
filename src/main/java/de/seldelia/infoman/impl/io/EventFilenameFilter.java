package de.seldelia.infoman.impl.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <code>EventFilenameFilter</code> implementes a FilenameFilter used to select
 * filenames which are used to store the Infomanevents.
 */
public class EventFilenameFilter implements FilenameFilter
{

    /**
     * Tests wether the file located in dir with filename is an event file.
     */
    public boolean accept(File dir, String filename)
    {
        if ( filename.startsWith("events") ) {
            int i;
            boolean found = false;
            final int length = filename.length();
            for ( i="events".length(); i<length; i++ ) {
                if ( !Character.isDigit(filename.charAt(i)) ) return false;
                found = true;
            }
            return found;
        }
        return false;
    }

}
