/*
 * Accepts only file names made of the prefix "events" followed by one or more digits; the
 * directory is ignored.
 */
package de.seldelia.infoman.impl.io.event;

import java.io.File;
import java.io.FilenameFilter;

public class EventFilenameFilter implements FilenameFilter {
    /* (non-Javadoc)
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public boolean accept(File dir, String name) {
        if (name != null && name.startsWith("events")) {
            int end = name.length();
            boolean result = false;
            // Result turns true only after a suffix character passes, so "events" is rejected,
            // "events12" accepted, "events1a" rejected.
            for (int i = "events".length(); i < end; i++) {
                if (!Character.isDigit(name.charAt(i))) return false;
                result = true;
            }
            return result;
        } else {
            return false;
        }
    }
}
