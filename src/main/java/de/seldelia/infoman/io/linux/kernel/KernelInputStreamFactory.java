package de.seldelia.infoman.io.linux.kernel;

import java.io.IOException;
import java.io.InputStream;

/**
 * A factory for instances of {@link InputStream}.
 */
public interface KernelInputStreamFactory
{
// -----------------------------------------------------------------------------------------------
    /**
     * Gets an input stream for the specified filename.
     *
     *@param      filename  The filename to open.
     *@return    an input stream.
     *@exception IOException  if an error occurs when opening the file.
     */
    public InputStream getKernelInputStream(String filename)
        throws IOException;
}
