package de.seldelia.infoman.io.linux.comm;

import java.io.IOException;
import java.util.List;

/**
 * Exception carrying a list of default routes.
 */
public class MultipleDefaultRouteException extends IOException {

    //~ Instance fields --------------------------------------------------------

    /** routing collection. */
    final List defaultRoutes;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param defaultRoutes default route collection
     */
    public MultipleDefaultRouteException(final List defaultRoutes) {
        this.defaultRoutes = defaultRoutes;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Default route getter.
     *
     * @return list of default routes
     */
    public List getDefaultRoutes() {
        return this.defaultRoutes;
    }
}
