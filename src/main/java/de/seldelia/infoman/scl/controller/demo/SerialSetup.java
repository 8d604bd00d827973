/*
 * Defines how one serial port is opened and wired: `init` opens the port and connects its streams
 * to the M100 protocol, and `close` releases it.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

import java.util.Properties;

public interface SerialSetup {

    public void close();

    public void init(M100SerialProtocol m100, Properties properties) throws Exception;
}
