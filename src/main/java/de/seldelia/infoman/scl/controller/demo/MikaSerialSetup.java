/*
 * Opens the LCD serial port named by `scl.lcd.device` through `javax.comm`. It applies the port
 * settings configured under that key and a 2000 ms receive timeout, then hands the port's streams
 * to the M100 protocol. `close` needs an earlier successful `init`.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.io.impl.SerialPortConfig;
import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class MikaSerialSetup implements SerialSetup {

    private SerialPort serialPort;

    public MikaSerialSetup() {
    }

    public void close() {
        this.serialPort.close();
    }

    public void init(M100SerialProtocol m100, Properties properties) throws Exception {
        CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(properties.getProperty("scl.lcd.device"));
        // Opens the port as owner `M100` and waits up to 5000 ms if another owner holds it.
        this.serialPort = (SerialPort) cpi.open("M100", 5000);
        SerialPortConfig config = new SerialPortConfig(properties);
        config.configure(this.serialPort, "scl.lcd.device");
        // A read returns after 2 seconds without data instead of blocking forever.
        serialPort.enableReceiveTimeout(2000);
        m100.setInputStream(serialPort.getInputStream());
        m100.setOutputStream(serialPort.getOutputStream());
    }
}
