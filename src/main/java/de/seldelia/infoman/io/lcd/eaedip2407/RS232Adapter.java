package de.seldelia.infoman.io.lcd.eaedip2407;

import de.seldelia.infoman.io.impl.SerialPortConfig;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the RS232 connection.
 */
public final class RS232Adapter {

    private static final Log log = LogFactory.getLog(RS232Adapter.class);

    private static final int PORT_TIMEOUT = 5000;

    private static final String PORT_IDENTIFIER = "EA eDIP 240-7";

    private static final String PORT_CONFIGURATION_KEY = "lcd.eaedip2407.rs232";

    private static final String PORT_CONFIGURATION_DEVICE_KEY = "lcd.eaedip2407.rs232.device";

    private RS232Adapter() {
    }

    /**
     * Opens the device and attaches the incoming and outgoing data streams to
     * the display.
     *
     * Important: Don't forget to close the serial port. Stop the display first
     * and close the serial port at last.
     *
     * @param display
     *            The display to be connected.
     * @param configuration
     *            RS232 connection settings.
     *
     * @return The serial port. Use it to close the connection later.
     *
     * @throws IOException
     *             When the communication goes down.
     * @throws NoSuchPortException
     *             When the serial port does not exist.
     * @throws PortInUseException
     *             When the serial port is used by other programs.
     * @throws UnsupportedCommOperationException
     *             When the configuration is wrong for this port.
     */
    public static SerialPort openDevice(final EAEDIP2407 display,
            final Properties configuration) throws IOException,
            NoSuchPortException, PortInUseException,
            UnsupportedCommOperationException {

        if (!ConfigParserUtil.parseBoolean(configuration
                .getProperty(PORT_CONFIGURATION_KEY))) {
            log.warn("RS232 Adapter is not enabled");
            return null;
        }

        log.debug("openDevice()");

        CommPortIdentifier portId = CommPortIdentifier
                .getPortIdentifier(configuration
                        .getProperty(PORT_CONFIGURATION_DEVICE_KEY));
        SerialPort port = (SerialPort) portId.open(PORT_IDENTIFIER, PORT_TIMEOUT);

        log.debug("openDevice() after open serial port");

        try {
            SerialPortConfig serialPortConfig = new SerialPortConfig(configuration);
            serialPortConfig.configure(port, PORT_CONFIGURATION_KEY);
        } catch (Throwable t) {
            // A kernel that does not support all params is tolerated silently.
            if (!"Not all params are supported by kernel".equals(t.getMessage())) {
                log.error("openDevice() runs into", t);
            }
        }

        log.debug("openDevice() serial port configured");

        display.setInputStream(port.getInputStream());
        display.setOutputStream(port.getOutputStream());

        return port;
    }

}
