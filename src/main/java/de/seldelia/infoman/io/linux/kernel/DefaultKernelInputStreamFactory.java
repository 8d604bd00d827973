package de.seldelia.infoman.io.linux.kernel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Default implementation of the {@link KernelInputStreamFactory} interface.
 */
public class DefaultKernelInputStreamFactory
    implements KernelInputStreamFactory
{
    private static DefaultKernelInputStreamFactory instance;

    private DefaultKernelInputStreamFactory()
    {
    }
    
// -----[STATIC FACTORY METHOD]--------------------------------------------------------------

    /**
     * Gets the shared instance of this class.
     *
     *@return The shared instance of this class.
     */
    public static DefaultKernelInputStreamFactory getInstance()
    {
        if (instance == null)
        {
            instance = new DefaultKernelInputStreamFactory();
        }
        return instance;
    }

//----[KernelInputStreamFactory IMPLEMENTATIONS]--------------------------------------------

    public InputStream getKernelInputStream(String filename)
        throws IOException
    {
        return new FileInputStream(filename);
    }
}
