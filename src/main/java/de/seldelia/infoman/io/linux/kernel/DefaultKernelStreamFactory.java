package de.seldelia.infoman.io.linux.kernel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * The default method for getting input streams from kernel.
 * <p>
 * Just opens simple FileInputStream.
 * 
 * 
 */
public class DefaultKernelStreamFactory implements KernelStreamFactory {
	private static DefaultKernelStreamFactory instance;

	/**
	 * Default constructor.
	 */
	private DefaultKernelStreamFactory() {
	}

	/**
	 * Getter for singular instance.
	 * 
	 * @return singular instance
	 */
	public static DefaultKernelStreamFactory getInstance() {
		if (instance == null) {
			instance = new DefaultKernelStreamFactory();
		}
		return instance;
	}

	/**
	 * @see de.seldelia.infoman.io.linux.kernel.KernelStreamFactory#getKernelInputStream(java.lang.String)
	 */
	public InputStream getKernelInputStream(String filename) throws IOException {
		return new FileInputStream(filename);
	}

	/**
	 * @see de.seldelia.infoman.io.linux.kernel.KernelStreamFactory#getKernelOutputStream(java.lang.String)
	 */
	public OutputStream getKernelOutputStream(String filename)
			throws IOException {
		return new FileOutputStream(filename);
	}

}
