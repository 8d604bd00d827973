package de.seldelia.infoman.handler.rts;

import java.util.Properties;

/**
 * Interface for accessing all endpoints of the RTS server.
 *
 */
public interface RTSEndpoint {
    public static final String UNCOMPRESSED_EVENT = "uncompressed";
    public static final String COMPRESSED_EVENT = "compressed";
    public static final String MULTI_EVENT = "multi";
    public static final String ACL = "acl";
    public static final String UPDATE = "update";
    public static final String GEOFENCING = "geofencing";

    public String getHost();
    /**
     * Returns the complete url (protocol, host, port, uri) for the given
     * type, but only if the type has a uri.
     *
     */
    public String getURL(String type);
    public int getUdpDestinationPort();
    /**
     * Reads the settings of the endpoint from the configuration.
     */
    public void init(Properties configuration);
}
