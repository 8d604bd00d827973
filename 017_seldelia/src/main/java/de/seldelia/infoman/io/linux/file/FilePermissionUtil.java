/*
 * Checks and changes a file's execute permission through a shared FileSystem instance. The file is
 * checked for existence once, at construction. On the platform that PlatformUtil reports as the
 * target, a present SecurityManager is consulted first; on any other platform both operations
 * return true without touching the file.
 */
package de.seldelia.infoman.io.linux.file;

import de.seldelia.infoman.io.linux.PlatformUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePermissionUtil
{
    private final static FileSystem fs = FileSystem.getFileSystem();

    /**
     * Rejects a null file with IllegalArgumentException and a missing file with
     * FileNotFoundException carrying its absolute path.
     */
    public FilePermissionUtil( File file ) throws IllegalArgumentException, FileNotFoundException
    {
        super();
        if ( file == null )
        {
            throw new IllegalArgumentException( "parameter file can't be null" );
        }
        if( !file.exists() )
        {
            throw new FileNotFoundException( file.getAbsolutePath() );
        }
        this.file = file;
    }

    private File file;

    public boolean canExecute()
    {
        if ( PlatformUtil.isTargetPlatform() )
        {
            // SecurityManager.checkExec throws SecurityException when execution is denied, so the
            // access check below only runs if it is allowed.
            SecurityManager security = System.getSecurityManager();
            if ( security != null )
            {
                security.checkExec( this.file.getAbsolutePath() );
            }
            // 1 = execute access
            return fs.checkAccess( this.file, 1 );
        }
        return true;
    }
    
    public File getFile()
    {
        return this.file;
    }
    
    public boolean setExecutable( boolean executable, boolean ownerOnly )
    {
        if ( PlatformUtil.isTargetPlatform() )
        {
            SecurityManager security = System.getSecurityManager();
            if ( security != null )
            {
                // Changing a permission counts as a write, so checkWrite is used rather than
                // checkExec.
                security.checkWrite( file.getAbsolutePath() );
            }
            // 1 = execute access
            return fs.setPermission( this.file, 1, executable, ownerOnly );            
        }
        // other platforms: always treated as executable
        return true;
    }
    
    /**
     * Defaults ownerOnly to true, so only the owner's execute bit is changed.
     */
    public boolean setExecutable( boolean executable )
    {
        return setExecutable( executable, true );
    }
}
