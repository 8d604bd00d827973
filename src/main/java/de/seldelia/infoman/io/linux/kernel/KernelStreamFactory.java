package de.seldelia.infoman.io.linux.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * The abstraction of the input streams from kernel.
 * <p>
 * 
 * 
 */
public interface KernelStreamFactory {
	/**
	 * Getter for the input stream from kernel.
	 * 
	 * @param name
	 *            the name for the stream from kernel
	 * @return the input stream from kernel
	 * @throws IOException
	 *             by errors
	 */
	InputStream getKernelInputStream(String name) throws IOException;

	/**
	 * Getter for the output stream from kernel.
	 * 
	 * @param name
	 *            the name for the stream from kernel
	 * @return the output stream from kernel
	 * @throws IOException
	 *             by errors
	 */
	OutputStream getKernelOutputStream(String name) throws IOException;
}
