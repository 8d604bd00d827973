/*
 * Opens the LCD serial port named by `scl.lcd.device` through the RXTX `gnu.io` API and wires its
 * streams into the M100 protocol. Unlike the `javax.comm` setup, the line settings are fixed in
 * code rather than read from configuration. `close` needs an earlier successful `init`.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.Properties;

public class RXTXSerialSetup implements SerialSetup {

    private SerialPort serialPort;

    public RXTXSerialSetup() {
    }

    public void close() {
        this.serialPort.close();
    }

    public void init(M100SerialProtocol m100, Properties properties) throws Exception {
        CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(properties.getProperty("scl.lcd.device"));
        this.serialPort = (SerialPort) cpi.open("M100", 5000);
        // Fixed at 115200 baud, 8 data bits, 1 stop bit and no parity; other settings under
        // `scl.lcd.device` are not read here.
        this.serialPort.setSerialPortParams(115200,
                SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE);
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        serialPort.enableReceiveTimeout(2000);
        m100.setInputStream(serialPort.getInputStream());
        m100.setOutputStream(serialPort.getOutputStream());
    }
}
