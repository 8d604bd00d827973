/*
 * Holds one native method whose implementation must come from a loaded native library.
 */
package de.seldelia.infoman.io.linux.file;

public class FileMonitor
{
    public FileMonitor()
    {
    }
    
    public native void dummy();
}
