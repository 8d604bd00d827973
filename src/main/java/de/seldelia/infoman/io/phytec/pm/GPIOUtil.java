package de.seldelia.infoman.io.phytec.pm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Access to the GPIO setup file.
 * 
 */
public class GPIOUtil {

  private static final int OUT_VGA = 14;

  private static final File gpioSetupFile = new File("/sys/class/gpio/setup");

  private static final GPIOUtil sharedInstance = new GPIOUtil();

  protected GPIOUtil() {
  }

  /**
   * Gets sharedInstance.
   * 
   * @return value of sharedInstance.
   */
  public static GPIOUtil getSharedInstance() {
    return sharedInstance;
  }

  /**
   * @return true, when the VGA output gpio is not set
   * @throws IOException
   */
  public boolean isVGAEnabled() throws IOException {
    return !isGPIOSet(getGPIOsetupInputStream(), OUT_VGA);
  }

  /**
   * Toggles gpio 15 after setting gpio 0.
   * 
   * @throws IOException
   */
  synchronized public void resetPowermanagement() throws IOException {
    setOutput(getGPIOsetupOutputStream(), 0, true);
    setOutput(getGPIOsetupOutputStream(), 15, false);
    setOutput(getGPIOsetupOutputStream(), 15, true);
  }

  /**
   * The VGA output gpio is low active.
   * 
   * @param enabled
   * @throws IOException
   */
  public void setVGAEnabled(final boolean enabled) throws IOException {
    setOutput(getGPIOsetupOutputStream(), OUT_VGA, !enabled);
  }

  protected String findLine(final List lines, final int gpio) {
    for (final Iterator it = lines.iterator(); it.hasNext();) {
      final String str = StringUtils.trimToEmpty((String) it.next());
      if (str.startsWith(Integer.toString(gpio))) {
        return str;
      }
    }
    return null;
  }

  protected InputStream getGPIOsetupInputStream() throws IOException {
    return new FileInputStream(GPIOUtil.gpioSetupFile);
  }

  protected OutputStream getGPIOsetupOutputStream() throws IOException {
    return new FileOutputStream(GPIOUtil.gpioSetupFile);
  }

  /**
   * Reads the fourth column of the line of the given gpio.
   * 
   * @param in
   * @param gpio
   * 
   * @return true, when the value is 1
   * @throws IOException
   */
  protected boolean isGPIOSet(final InputStream in, final int gpio) throws IOException {
    final List lines = IOUtils.readLines(in);
    final String line = findLine(lines, gpio);
    if (line == null) {
      throw new IOException("unkown gpio " + gpio);
    }
    final String[] elements = StringUtils.split(line);
    try {
      return Integer.parseInt(elements[3]) == 1;
    } catch (final ArrayIndexOutOfBoundsException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Writes "gpio,value,1,0" to the given stream.
   * 
   * @param out
   * @param gpio
   * @param enabled
   * @throws IOException
   */
  protected void setOutput(final OutputStream out, final int gpio, final boolean enabled)
      throws IOException {
    final StringBuffer buffer = new StringBuffer(Integer.toString(gpio));
    buffer.append(',');
    final char enabledChar = (enabled) ? '1' : '0';
    buffer.append(enabledChar);
    buffer.append(",1,0");
    final String str = buffer.toString();
    out.write(str.getBytes());
    out.flush();
  }
}
