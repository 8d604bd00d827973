/*
 * Loads serial settings from a classpath properties file and opens a serial port for an EAEDIP2407
 * display through RS232Adapter. It then shows a cleared screen with a corner-to-corner line, and
 * five seconds later a border rectangle, and finally times a burst of single-line commands. Every
 * drawing reaches the device only through writeDisplayCommand. The finally block closes the
 * display first and then the port's streams and the port, even when drawing fails.
 */
package de.seldelia.infoman.io.lcd.eaedip2407;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.comm.SerialPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple demo class.
 */
public class Demo {

    private static final Log log = LogFactory.getLog(Demo.class);

    /**
     * Draws a line and a rectangle, measures the line drawing performance and
     * closes the display.
     *
     * @param args Arguments are ignored.
     *
     * @throws Exception if any exception occures.
     */
    public static void main(String[] args)
            throws Exception {

        Properties configuration = new Properties();
        // The name resolves relative to this class's package; if the resource is absent the stream
        // is null and load throws before any port is opened.
        InputStream configurationStream = Demo.class.getResourceAsStream("default.properties");
        configuration.load(configurationStream);

        final EAEDIP2407 display = new EAEDIP2407();

        SerialPort port = RS232Adapter.openDevice(display, configuration);

        display.open();

        log.debug("display opened");

        try {
            log.debug("try to draw");

            DisplayCommand command = new DisplayCommand();
            command.clearDisplay();
            // The end points 239 and 127 reach the far corners of the 240 by 128 area that the
            // timing loops also cover.
            command.drawLine(0, 0, 239, 127);
            display.writeDisplayCommand(command);

            Thread.sleep(5000);

            command = new DisplayCommand();
            command.clearDisplay();
            command.drawRect(0, 0, 239, 127);
            display.writeDisplayCommand(command);

            Thread.sleep(5000);
            performanceDrawLine(display);

            Thread.sleep(5000);

        } catch (Throwable ex) {
            // Throwable is caught so that errors are only logged and never skip the cleanup in
            // finally.
            log.error("runs into", ex);
        } finally {
            log.debug("before close");
            display.close();
            log.debug("closed");
            port.getInputStream().close();
            port.getOutputStream().close();
            port.close();
        }
    }

    /**
     * Sends 368 separate commands: each of two passes draws 64 rows and 120 columns. An
     * IOException increments err instead of aborting the run.
     */
    protected static void performanceDrawLine(EAEDIP2407 display) {
        int ok = 0;
        int err = 0;
        long start = System.currentTimeMillis();

        // Two passes over every second row and column, shifted by one.
        for (int offset = 0; offset < 2; offset++) {
            for (int y = offset; y < 128; y+= 2) {
                DisplayCommand dpCmd = new DisplayCommand();
                dpCmd.drawLine(0, y, 239, y);
                try {
                    display.writeDisplayCommand(dpCmd);
                    ok++;
                } catch (IOException ex) {
                    err++;
                }
            }
            for (int x = offset; x < 240; x+= 2) {
                DisplayCommand dpCmd = new DisplayCommand();
                dpCmd.drawLine(x, 0, x, 127);
                try {
                    display.writeDisplayCommand(dpCmd);
                    ok++;
                } catch (IOException ex) {
                    err++;
                }
            }
        }

        long end = System.currentTimeMillis();
        long duration = end - start;

        // For example, 368 lines with 4 errors in 1840 ms log an error rate of about 1.09% and 200
        // lines/s.
        log.debug(new StringBuffer()
                .append("performanceDrawLine() duration: ").append(duration).append(" ms, ")
                .append("lines: ").append(ok + err).append(", ")
                .append("counter[ok]: ").append(ok).append(", ")
                .append("counter[ERROR]: ").append(err).append(", ")
                .append("errorRate: ").append((100.0 / ((double) ok + err)) * (double) err).append("%, ")
                .append("performance: ").append((double) (ok + err) / (duration / 1000.0)).append(" lines/s")
                .toString());
    }

}
