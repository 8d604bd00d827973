/*
 * Wraps the external tar, md5sum and sha1sum commands to create and extract gzip tar archives and
 * to write and verify checksum files. Each operation validates its files, builds an argument list
 * of Strings and Files, and turns it into a String array with commandListToStringArray. It then
 * runs that array through one lazily looked-up ExecService shared by all calls. execCommand maps
 * the process exit code to true, false or an IOException carrying the trimmed stderr.
 * createChecksum instead reads the command's stdout and writes it to the checksum file.
 */
package de.seldelia.infoman.io.linux.file;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.io.RootDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ArchiveUtil
{
    private static final Log log = LogFactory.getLog( ArchiveUtil.class );
    public static final String MD5 = "md5";
    public static final String SHA1 = "sha1";
    public static final String SHA1_ALIAS = "sha";
    public static final String SHA1_ALTERNATIV = "sha-1";
    private static final String MD5_COMMAND = "md5sum";
    private static final String SHA1_COMMAND = "sha1sum";
    private static final String CHECKSUM_COMPARE_OPTION = "-c";
    private static final String TAR_COMMAND = "tar";
    private static final String TAR_CREATE_OPTION = "-czf";
    private static final String TAR_EXTRACT_OPTION = "-xzf";
    private static final String TAR_EXEC_DIRECTORY_OPTION = "--directory=";
    /** Singleton ExecService */
    private static ExecService execService;

    protected ArchiveUtil()
    {
        super();
    }

    /**
     * Runs, for example, "sha1sum -c /abs/path/file.sha1" inside executionDirectory, so relative
     * names listed in the checksum file resolve against that directory. Exit code 0 returns true
     * and 1 returns false; any other exit code throws an IOException with the command's stderr.
     */
    public static boolean compareChecksum( final File checksumFile, final String checksumType, File executionDirectory ) throws IOException
    {
        if ( !checksumFile.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "checksumFile not found:" ).append( checksumFile.getAbsolutePath() ).toString() );
        }
        if ( checksumFile.isDirectory() )
        {
            throw new IOException( new StringBuffer().append( "checksumFile is a Directory:" ).append( checksumFile.getAbsolutePath() ).toString() );
        }
        // The directory is replaced by what RootDirectory.workaroundDecorator returns, and the
        // existence and directory checks apply to that returned value.
        executionDirectory = de.seldelia.util.io.RootDirectory.workaroundDecorator( executionDirectory );        
        if ( !executionDirectory.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "executionDirectory not found:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        if ( !executionDirectory.isDirectory() )
        {
            throw new IOException( new StringBuffer().append( "executionDirectory is not a directory:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        List compareChecksumCommand = new ArrayList();
        compareChecksumCommand.add( getChecksumCommand( checksumType ) );
        compareChecksumCommand.add( CHECKSUM_COMPARE_OPTION );
        compareChecksumCommand.add( checksumFile.getAbsolutePath() );
        return ArchiveUtil.execCommand( commandListToStringArray( compareChecksumCommand ), new String[0], executionDirectory, new int[]{0}, new int[]{1} );
    }

    /**
     * Builds "tar --directory=<executionDirectory> -czf <archive> <content...>", so the content
     * entries are taken relative to executionDirectory; the process itself is started with a null
     * working directory. Content elements may be Strings or Files, and Files become absolute
     * paths. Only exit code 0 counts as success.
     */
    public static void create( File archive, List content, File executionDirectory ) throws IOException
    {
        if ( content.isEmpty() )
        {
            throw new IllegalArgumentException( "content is empty" );
        }
        executionDirectory = de.seldelia.util.io.RootDirectory.workaroundDecorator( executionDirectory );        
        if ( !executionDirectory.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "executionDirectory not found:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        if ( !executionDirectory.isDirectory() )
        {
            throw new IllegalArgumentException( new StringBuffer().append( "executionDirectory is not a directory:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        // A missing parent directory of the archive is created first, so tar can write the output
        // file; an archive path with no parent skips this step.
        File dir = archive.getParentFile();
        if ( dir != null )
        {
            if ( !dir.exists() )
            {
                FileUtils.forceMkdir( dir );
            }
        }
        List createArchive = new ArrayList();
        createArchive.add( TAR_COMMAND );
        createArchive.add( new StringBuffer().append( TAR_EXEC_DIRECTORY_OPTION ).append( executionDirectory.getAbsolutePath() ).toString() );
        createArchive.add( TAR_CREATE_OPTION );
        createArchive.add( archive.getAbsolutePath() );
        createArchive.addAll( content );
        ArchiveUtil.execCommand( commandListToStringArray( createArchive ), new String[0], null );
    }

    /**
     * Runs "<md5sum|sha1sum> <absolute archive path>" in executionDirectory and writes the
     * command's stdout to checksumFile. Because the path is absolute, the resulting checksum line
     * names the archive by its absolute path.
     */
    public static void createChecksum( final File archive, final File checksumFile, final String checksumType, File executionDirectory ) throws IOException
    {
        if ( !archive.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "archive file not found:" ).append( archive.getAbsolutePath() ).toString() );
        }
        executionDirectory = de.seldelia.util.io.RootDirectory.workaroundDecorator( executionDirectory );        
        if ( !executionDirectory.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "executionDirectory not found:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        if ( !executionDirectory.isDirectory() )
        {
            throw new IllegalArgumentException( new StringBuffer().append( "executionDirectory is not a directory:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        if ( checksumFile.isDirectory() )
        {
            throw new IllegalArgumentException( new StringBuffer().append( "given checksumFile is a directory:" ).append( checksumFile.getAbsolutePath() ).toString() );
        }
        List createChecksumCommand = new ArrayList();
        createChecksumCommand.add( getChecksumCommand( checksumType ) );
        createChecksumCommand.add( archive.getAbsolutePath() );
        String response = getExecService().executeResponse( commandListToStringArray( createChecksumCommand ), new String[0], executionDirectory ).getStd();
        FileUtils.writeStringToFile( checksumFile, response );
    }

    /**
     * Like the single-archive variant, but the files are added as given. String entries stay
     * relative to executionDirectory, which suits a later compareChecksum with the same directory.
     * An existing checksumFile is deleted before the new output is written.
     */
    public static void createChecksum( final List files, final File checksumFile, final String checksumType, File executionDirectory ) throws IOException
    {
        if ( files.isEmpty() )
        {
            throw new IllegalArgumentException( "files is empty" );
        }
        executionDirectory = de.seldelia.util.io.RootDirectory.workaroundDecorator( executionDirectory );        
        if ( !executionDirectory.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "executionDirectory not found:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        if ( !executionDirectory.isDirectory() )
        {
            throw new IllegalArgumentException( new StringBuffer().append( "executionDirectory is not a directory:" ).append( executionDirectory.getAbsolutePath() ).toString() );
        }
        if ( checksumFile.isDirectory() )
        {
            throw new IllegalArgumentException( new StringBuffer().append( "given checksumFile is a directory:" ).append( checksumFile.getAbsolutePath() ).toString() );
        }
        List createChecksumCommand = new ArrayList();
        createChecksumCommand.add( getChecksumCommand( checksumType ) );
        createChecksumCommand.addAll( files );
        String response = getExecService().executeResponse( commandListToStringArray( createChecksumCommand ), new String[0], executionDirectory ).getStd();
        if ( checksumFile.exists() )
        {
            log.trace( new StringBuffer().append( "deleting old checksumFile" ).append( checksumFile.getAbsolutePath() ).toString() );
            FileUtils.deleteQuietly( checksumFile );
        }
        FileUtils.writeStringToFile( checksumFile, response );
    }

    /**
     * Runs "tar --directory=<target> -xzf <archive>", so entries are unpacked below target; only
     * exit code 0 counts as success.
     */
    public static void extract( final File archive, final File target ) throws IOException
    {
        if ( !archive.exists() )
        {
            throw new FileNotFoundException( new StringBuffer().append( "archive file not found:" ).append( archive.getAbsolutePath() ).toString() );
        }
        List extractCommand = new ArrayList();
        extractCommand.add( TAR_COMMAND );
        extractCommand.add( new StringBuffer().append( TAR_EXEC_DIRECTORY_OPTION ).append( target.getAbsolutePath() ).toString() );
        extractCommand.add( TAR_EXTRACT_OPTION );
        extractCommand.add( archive.getAbsolutePath() );
        ArchiveUtil.execCommand( commandListToStringArray( extractCommand ), new String[0], null );
    }

    /**
     * The array has one slot per list element, in iteration order. Any element that is neither a
     * File nor a String leaves its slot null.
     */
    protected static String[] commandListToStringArray( List list )
    {
        Iterator it = list.iterator();
        String[] stringArr = new String[ list.size() ];
        for ( int i = 0; it.hasNext(); i++ )
        {
            Object obj = it.next();
            // only String and File elements are converted
            if ( obj instanceof File )
            {
                stringArr[i] = ( (File) obj ).getAbsolutePath();
            }
            else if ( obj instanceof String )
            {
                stringArr[i] = (String) obj;
            }
        }
        return stringArr;
    }

    /**
     * binarySearch needs sorted input, so the array is sorted first, which reorders the caller's
     * array in place. Example: a = {1, 0}, key 1 sorts to {0, 1}, and the search returns 1, giving
     * true. Key 2 returns a negative insertion point (-3), giving false.
     */
    protected static boolean contains( int[] a, int key )
    {
        Arrays.sort( a );
        return Arrays.binarySearch( a, key ) > -1;
    }

    protected static boolean execCommand( final String[] commandArray, final String[] envp, File dir ) throws IOException
    {
        // Only exit code 0 is success, and no code means false, so every non-zero exit throws an
        // IOException.
        return execCommand( commandArray, envp, dir, new int[]{0}, null );
    }

    /**
     * Success codes are checked before false codes, so a code in both arrays returns true.
     * falseExitCodes may be null. An exit code in neither array throws an IOException whose
     * message is the trimmed stderr.
     */
    protected static boolean execCommand( final String[] commandArray, final String[] envp, File dir, final int[] succesfulExitCodes,
        final int[] falseExitCodes ) throws IOException
    {
        ExecService.Response response = getExecService().executeResponse( commandArray, envp, dir );
        if ( contains( succesfulExitCodes, response.getExitCode() ) )
        {
            return true;
        }
        if ( falseExitCodes != null && contains( falseExitCodes, response.getExitCode() ) )
        {
            if ( log.isTraceEnabled() )
            {
                log.trace( new StringBuffer().append( "execCommand() " ).append( response ).toString() );
            }
            return false;
        }
        throw new IOException( response.getErr().trim() );
    }

    /**
     * Matching ignores case. For example, "SHA-1" lowercases to "sha-1" and maps to sha1sum, and
     * "MD5" maps to md5sum. Anything else throws IllegalArgumentException quoting the type as it
     * was passed.
     */
    protected static String getChecksumCommand( final String checksumtype )
    {
        String type = checksumtype.toLowerCase();
        if ( type.equals( SHA1_ALIAS ) || type.equals( SHA1_ALTERNATIV ) || type.equals( SHA1 ) )
        {
            return SHA1_COMMAND;
        }
        else if ( type.equals( MD5 ) )
        {
            return MD5_COMMAND;
        }
        throw new IllegalArgumentException( new StringBuffer().append( "unknown checksum type '" ).append( checksumtype ).append( "'" ).toString() );
    }

    /**
     * Synchronized, so concurrent first calls look up the "infoman.service.exec" service only once
     * and then share the cached instance. If the lookup fails, the error is logged and rethrown as
     * IllegalStateException with only the message. The field stays null, so the next call tries
     * again.
     */
    protected static synchronized ExecService getExecService()
    {
        if ( execService == null )
        {
            try
            {
                execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl( "infoman.service.exec" );
            }
            catch ( Exception ex )
            {
                log.error( "runs into", ex );
                throw new IllegalStateException( ex.getMessage() );
            }
        }
        return execService;
    }
}
