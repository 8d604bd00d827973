/*
 * Reads a stream line by line until a line contains startMsg, the stream ends, a read fails or
 * stop() is called. Lines are dropped apart from trace logging, so running it on its own thread
 * simply consumes output up to that marker. The loop flag is shared between run and stop. A stop
 * from another thread only takes effect after the blocking readLine returns.
 */
package de.seldelia.infoman.io.linux.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LineReaderRunnable implements Runnable
{
    private InputStream in;
    private boolean run = true;
    private String startMsg;

    public LineReaderRunnable(InputStream in, String startMsg)
    {
        this.in = in;
        this.startMsg = startMsg;
    }
    private static final Log log = LogFactory.getLog( LineReaderRunnable.class );
    public void run()
    {
        log.trace( "run" );
        BufferedReader reader = new BufferedReader(new InputStreamReader(this.in) );
        while ( run )
        {
            String line;
            try
            {
                line = reader.readLine();
                // readLine returns null only at end of stream, so this ends the loop once the
                // writer closes the stream.
                if( line == null )
                {
                    log.debug( "run() empty line read. stop reading" );
                    stop();
                }
                else
                {
                    if ( log.isTraceEnabled() )
                    {
                        log.trace( new StringBuffer().append( "run() readLine: " ).append( line ).toString() );
                    }
                    // A match anywhere in the line counts, not just at its start, and ends reading
                    // after that line.
                    if( line.indexOf( startMsg ) != -1 )
                    {
                        if ( log.isTraceEnabled() )
                        {
                            log.trace( new StringBuffer().append( "line contains " ).append( startMsg ).toString() );
                        }
                        stop();
                    }
                }
            }
            catch ( IOException e )
            {
                // A read error ends the loop instead of retrying, so a broken stream cannot make
                // run spin.
                log.error( "runs into", e );
                stop();
            }
        }
        log.trace( "run - end" );
    }
    
    public void stop()
    {
        run = false;
    }
}
