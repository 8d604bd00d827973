package de.seldelia.infoman.impl.status;

import java.io.IOException;

/**
 * This interface is used to create status pages.
 */
public interface StatusPageFacotry {

    /**
     * Returns the page as string.
     * @return the created page.
     * @throws IOException if an I/O error occoures.
     */
    String getPage() throws IOException;

}
