/*
 * Declares the lifecycle of a Mifare adapter: configure it from properties, start and stop it,
 * reinitialise it, report standby support and return its Mifare.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.io.mifare.Mifare;

import java.util.Properties;

/**
 * Common interface for Mifare adapters.
 */
public interface MifareAdapter {

    Mifare getMifare();

    void init(Properties properties) throws Exception;

    boolean isStandbySupported();

    void reinit() throws Exception;

    void reinit(boolean scanmanMessage) throws Exception;

    void start();

    void stop();
}
