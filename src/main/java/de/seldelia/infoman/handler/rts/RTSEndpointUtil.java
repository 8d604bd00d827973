/*
 * Builds an endpoint by creating the implementation and initializing it from the given
 * configuration before returning it.
 */
package de.seldelia.infoman.handler.rts;

import java.util.Properties;

/**
 * Util class to create {@link RTSEndpoint}
 *
 */
public final class RTSEndpointUtil {
    protected RTSEndpointUtil() { }
    
    public final static RTSEndpoint create(Properties configuration) {
        RTSEndpointImpl impl = new RTSEndpointImpl();
        impl.init(configuration);
        return impl;
    }
}
