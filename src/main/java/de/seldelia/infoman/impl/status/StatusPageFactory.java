package de.seldelia.infoman.impl.status;

import java.io.IOException;

/**
 * Provides a string containing a status page.
 */
public interface StatusPageFactory {


    /**
     * Implementation specified.
     *
     * @return a page String (XML or HTML etc.).
     * @throws IOException if any problem occurrs
     */
    String getPage() throws IOException;
}
