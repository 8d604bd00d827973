/*
 * Reads and writes the state and blank attributes of the Linux framebuffer device directory
 * /sys/class/graphics/fb0 through one shared instance. Each call opens, uses and closes its own
 * stream, so nothing is held between calls, and every path is built from getFramebufferDeviceDir.
 */
package de.seldelia.infoman.io.phytec.pm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * For Framebuffer access only!
 */
public class FrameBufferUtil {
	
	private static final File frameBufferDir = new File("/sys/class/graphics/fb0");
	
	private static final FrameBufferUtil sharedInstance = new FrameBufferUtil(); 
	
	/**
	 * Hidden constructor: sharedInstance.
	 */
	protected FrameBufferUtil() {
	}
	
	public static FrameBufferUtil getSharedInstance() {
		return sharedInstance;
	}

	public boolean isEnabled() throws IOException {
		FileInputStream in = new FileInputStream(new File(getFramebufferDeviceDir(), "state" ));
		try {
			// Trimming removes surrounding whitespace such as a trailing newline, so "1\n" counts
			// as enabled; an empty file or any other value gives false.
			String enabled = StringUtils.trimToEmpty(IOUtils.toString(in));
			return enabled.equals("1");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	public void setEnabled(boolean enabled) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(getFramebufferDeviceDir(), "state" ));
		try {
			String cmd = enabled ? "1" : "0";
			out.write(cmd.getBytes());
			out.flush();
		} finally {
			out.close();
		}
	}
	
	public void setSleepMode(boolean enabled) throws IOException {
		// This writes blank, not state, so sleep mode is set separately from the enabled flag.
		FileOutputStream out = new FileOutputStream(new File(getFramebufferDeviceDir(), "blank" ));
		try {
			String cmd = enabled ? "1" : "0";
			out.write(cmd.getBytes());
			out.flush();
		} finally {
			out.close();
		}
	}
	
	/**
	 * A subclass can override this to point all three accessors at another directory.
	 */
	protected File getFramebufferDeviceDir() {
		return frameBufferDir;
	}
}
