package de.seldelia.infoman.io.lcd.eaic6963;

import java.io.InputStream;
import java.util.Properties;

import javax.comm.SerialPort;

/**
 * A simple demo class.
 */
public class Demo6963 {

    /**
     * Draws a [Hello World] and closes the display.
     *
     * @param args Arguments are ignored.
     *
     * @throws Exception if any exception occures.
     */
    public static void main(String[] args)
            throws Exception {

        Properties configuration = new Properties();
        InputStream configurationStream = Demo6963.class.getResourceAsStream("default.properties");
        configuration.load(configurationStream);

        final EAIC6963 display = new EAIC6963();

        SerialPort port = RS232Adapter.openDevice(display, configuration);

        display.open();

        System.out.println("display open");
        display.drawString(6, 11, "Hello World!");
        System.out.println("hw done");

        Thread.sleep(5000);

        System.out.println("before close");
        display.close();
        System.out.println("closed");
        port.getInputStream().close();
        port.getOutputStream().close();
        port.close();
    }

}
