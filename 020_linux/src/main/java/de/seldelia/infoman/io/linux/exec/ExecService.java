package de.seldelia.infoman.io.linux.exec;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.util.io.critical.CriticalIOCall;
import de.seldelia.util.io.critical.IOTimeoutWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service to execute external programms
 */
public class ExecService implements InfomanPlattformService, Singleton {

    /** our debug steam */
    private static final Log log = LogFactory.getLog( ExecService.class );

    /**
     * The properties are ignored, and the service needs no setup.
     */
    public void initService( final Properties properties ) {
        // nothing to do here
    }

    /**
     * execute an external process with the environment and working
     * directory of the current process
     *
     * @param cmdarray array containing the command to call and its arguments.
     * @return Process subprocess object to watch execution
     * @throws IOException in case of output or input error
     */
    public Process execute( final String[] cmdarray )
            throws IOException {
        return execute( cmdarray, null, null );
    }

    /**
     * execute an external process
     *
     * @param cmdarray array containing the command to call and its arguments.
     * @param envp     array of strings, each element of which has environment
     *                 variable settings in format <i>name</i>=<i>value</i>,
     *                 or <tt>null</tt> if the subprocess should inherit
     *                 the environment of the current process.
     * @param dir      the working directory of the subprocess, or
     *                 <tt>null</tt> if the subprocess should inherit
     *                 the working directory of the current process.
     * @return Process subprocess object to watch execution
     * @throws NullPointerException if cmdarray is null, or one of the elements of cmdarray is null
     * @throws IndexOutOfBoundsException if cmdarray is an empty array (zero length)
     * @throws IOException in case of output or input error
     */
    public Process execute( final String[] cmdarray, final String[] envp, final File dir )
            throws IOException {
        if ( log.isDebugEnabled() ) {
            final StringBuffer buff = new StringBuffer( "execute " );
            argumentsToString( buff, cmdarray, envp, dir );
            log.debug( buff.toString() );
        }

        final Process ret;
        // With both envp and dir null, the one-argument exec is used. Otherwise the three-argument
        // form is used, where a null for either one still means the value is inherited from this
        // process.
        if ( envp == null && dir == null ) {
            ret = Runtime.getRuntime().exec( cmdarray );
        }
        else {
            ret = Runtime.getRuntime().exec( cmdarray, envp, dir );
        }
        if ( log.isTraceEnabled() ) {
            final StringBuffer buff = new StringBuffer( "started " );
            argumentsToString( buff, cmdarray, envp, dir );
            log.trace( buff.toString() );
        }
        return ret;
    }

    /**
     * execute blocking
     *
     * @param cmdarray command array
     * @param timeOut time in milli seconds
     * @throws IOException on time out or error
     */
    public void executeBlocking( final String[] cmdarray, final int timeOut )
            throws IOException {
        // The blocking run happens inside this call, so IOTimeoutWrapper can apply timeOut (in
        // milliseconds) to it.
        final CriticalIOCall call = new CriticalIOCall() {
            public void runCritical()
                    throws Exception {
                executeBlocking( cmdarray );
            }
        };

        try {
            // IOExceptions from the wrapper, including a timeout, reach the caller unchanged. Any
            // other Throwable is logged and turned into an IOException that carries only its
            // message.
            IOTimeoutWrapper.runCritical( call, timeOut );
        }
        catch ( IOException ex ) {
            // rethrow unchanged
            throw ex;
        }
        catch ( Throwable ex ) {
            log.error( "executeBlocking() runs into", ex );
            throw new IOException( ex.getMessage() );
        }
    }

    public void executeBlocking( final String[] cmdarray )
            throws IOException {
        Process process = null;
        long startTime = 0;
        // startTime is only taken when debug is enabled, and the elapsed time is only logged then.
        if ( log.isDebugEnabled() ) {
            startTime = System.currentTimeMillis();
        }
        try {
            process = execute( cmdarray );
            // getResponse already waits for the process to exit, so the waitFor below returns at
            // once.
            final Response response = getResponse( process );
            try {
                process.waitFor();
            }
            catch ( InterruptedException ex ) {
                log.error( "executeBlocking() runs into", ex );
                // An interrupt while waiting surfaces as an unchecked IllegalStateException, not
                // as an IOException.
                throw new IllegalStateException( "executeBlocking() runs into an InterruptedException" );
            }
            // A non-zero exit is reported as an IOException that carries the collected stderr
            // text. A zero exit returns normally and discards the output.
            if ( process.exitValue() != 0 ) {
                final String err = response.getErr();
                throw new IOException( "unexpected exit value: " + process.exitValue() + " err: " + err );
            }
            if ( log.isDebugEnabled() ) {
                final StringBuffer buff = new StringBuffer( "executed " );
                argumentsToString( buff, cmdarray, null, null );
                buff.append( " exit:0 t:" );
                buff.append( (System.currentTimeMillis() - startTime) );
                log.debug( buff.toString() );
            }
        }
        catch ( IOException ex ) {
            throw ex;
        }
        finally {
            // we don't need the process any more:
            if ( process != null ) {
                // This runs on every path, so a process that is still alive after a failure in
                // getResponse is killed here.
                process.destroy();
            }
        }
        log.debug( "executeBlocking() done" );
    }

    /**
     * execute an external process
     *
     * @param cmdarray array containing the command to call and its arguments.
     * @return Response result
     * @throws NullPointerException if cmdarray is null, or one of the elements of cmdarray is null
     * @throws IndexOutOfBoundsException if cmdarray is an empty array (zero length)
     * @throws IOException in case of output or input error
     */
    public Response executeResponse( final String[] cmdarray )
            throws IOException {
        return executeResponse( cmdarray, null, null );
    }

    /**
     * execute an external process
     *
     * @param cmdarray array containing the command to call and its arguments.
     * @param envp     array of strings, each element of which has environment
     *                 variable settings in format <i>name</i>=<i>value</i>,
     *                 or <tt>null</tt> if the subprocess should inherit
     *                 the environment of the current process.
     * @param dir      the working directory of the subprocess, or
     *                 <tt>null</tt> if the subprocess should inherit
     *                 the working directory of the current process.
     * @return Response result
     * @throws NullPointerException if cmdarray is null, or one of the elements of cmdarray is null
     * @throws IndexOutOfBoundsException if cmdarray is an empty array (zero length)
     * @throws IOException in case of output or input error
     */
    public Response executeResponse( final String[] cmdarray, final String[] envp, final File dir )
            throws IOException {
        long startTime = 0;
        if ( log.isDebugEnabled() ) {
            startTime = System.currentTimeMillis();
        }
        final Process process;
        final Response ret;

        if ( envp == null && dir == null ) {
            process = execute( cmdarray );
        }
        else {
            process = execute( cmdarray, envp, dir );
        }
        // The exit code is not checked here, unlike executeBlocking. Callers must inspect
        // Response.getExitCode themselves.
        ret = getResponse( process );
        if ( log.isDebugEnabled() ) {
            final StringBuffer buff = new StringBuffer( "executed " );
            argumentsToString( buff, cmdarray, envp, dir );
            buff.append( " exit:" );
            buff.append( ret.exitCode );
            buff.append( " t:" );
            buff.append( (System.currentTimeMillis() - startTime) );
            log.debug( buff.toString() );
        }
        return ret;
    }

    /**
     * helper to print arguments to strign buffer
     *
     * @param buff buffer to add arguments text
     * @param cmdarray array containing the command to call and its arguments.
     * @param envp     array of strings, each element of which has environment
     *                 variable settings in format <i>name</i>=<i>value</i>,
     *                 or <tt>null</tt> if the subprocess should inherit
     *                 the environment of the current process.
     * @param dir      the working directory of the subprocess, or
     *                 <tt>null</tt> if the subprocess should inherit
     *                 the working directory of the current process.
     */
    protected void argumentsToString( final StringBuffer buff, final String[] cmdarray, final String[] envp,
                                      final File dir ) {
        // Produces for example 'ls','-l' dir:/tmp for {"ls","-l"} with dir /tmp. An empty cmdarray
        // appends nothing.
        for ( int i = 0; i < cmdarray.length; i++ ) {
            buff.append( '\'' );
            buff.append( cmdarray[i] );
            buff.append( '\'' );
            if ( i + 1 < cmdarray.length ) {
                buff.append( ',' );
            }
        }
        // envp is never written, so environment values do not show up in the log lines.
        if ( dir != null ) {
            buff.append( " dir:" );
            buff.append( dir );
        }
    }

    /**
     * helper to read values from process into holder element
     *
     * @param process subprocess object to watch execution
     * @return Response holder element
     * @throws IOException on read error
     */
    protected Response getResponse( Process process )
            throws IOException {

        // start the stream readers before waiting for the process,
        // so the process does not block on full output buffers

        // create error stream helper
        final StreamReaderRunnable errbar = new StreamReaderRunnable( process.getErrorStream() );
        // Both reader threads are started before waitFor, so that neither stdout nor stderr can
        // fill its pipe and stall the child.
        final Thread errreadert = new Thread( DefaultThreadGroup.getSharedInstance(), errbar );
        errreadert.start(); // now start error reader

        // create std stream helper
        final StreamReaderRunnable stdbar = new StreamReaderRunnable( process.getInputStream() );
        final Thread stdreadert = new Thread( DefaultThreadGroup.getSharedInstance(), stdbar );
        stdreadert.start(); // now start stream reader

        if ( log.isTraceEnabled() ) {
            log.trace( "getResponse() read threads started wait for process exit" );
        }
        // ok now wait for process to exit:
        final int exitCode;
        try {
            exitCode = process.waitFor();

            if ( log.isDebugEnabled() ) {
                log.debug( "getResponse() exitCode: " + exitCode );
            }
        }
        catch ( InterruptedException ex ) {
            log.error( "getResponse() runs into", ex );
            throw new IllegalStateException( "executeResponse() runs into an InterruptedException" );
        }

        if ( log.isTraceEnabled() ) {
            log.trace( "getResponse() process terminated with " + exitCode );
        }

        // wait until both readers reached the end of their stream

        try {
            // waitFor returning does not mean the readers have drained their pipes. Joining makes
            // sure the byte arrays are complete before they are turned into strings.
            errreadert.join();
            if ( log.isTraceEnabled() ) {
                log.trace( "getResponse() error reader thread joined" );
            }
        }
        catch ( InterruptedException atjoinex ) {
            // An interrupt here is only logged and not rethrown, and the method goes on to build
            // the response.
            log.error( "getResponse() runs during join errReaderThread into", atjoinex );
        }

        try {
            stdreadert.join();
            if ( log.isTraceEnabled() ) {
                log.trace( "getResponse() std reader thread joined" );
            }
        }
        catch ( InterruptedException atjoinex ) {
            log.error( "getResponse() runs during join stdReaderThread into", atjoinex );
        }

        // initialize result response bar
        final Response ret = new Response();
        // Response fields are set only here. The outer class can reach the private fields of its
        // inner class.
        ret.exitCode = exitCode;
        // new String(byte[]) decodes with the platform default charset.
        ret.std = new String( stdbar.getByteArray() );
        ret.err = new String( errbar.getByteArray() );
        return ret;
    }

    /**
     * Response
     */
    public class Response {
        /** exit code of the execution */
        private int exitCode;
        /** standard stream response for the execution */
        private String std;
        /** error stream response for the execution */
        private String err;

        public String getErr() {
            return err;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getStd() {
            return std;
        }

        public String toString() {
            // setup info dump:
            final ToStringBuilder tsb = new ToStringBuilder( this );
            tsb.append( "exitCode", exitCode );
            tsb.append( "std", std );
            tsb.append( "err", err );
            return tsb.toString();
        }
    }

}
