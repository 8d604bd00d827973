/*
 * Sends a list of events through the shared WwtEventBuilder, typically on a worker thread, and
 * records the outcome for a waiting caller. setEvents must be called before run. run stores either
 * the responses or the caught exception, plus the elapsed time. It then sets finished and calls
 * notifyAll under this object's monitor, so a caller waiting on the object can read the results
 * once isFinished returns true.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.handler.wwt.WwtEventBuilder;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventSenderRunner implements Runnable {
    private static final Log log = LogFactory.getLog(EventSenderRunner.class);
    
    /**
     * Stays null on success; otherwise holds the thrown Exception, or a new Exception carrying the
     * message of any other Throwable.
     */
    private Exception exception;
    
    private List events;
    
    private byte[][] responses;
    
    /**
     * Transient flag. Is communication finished
     */
    private volatile boolean finished;
    
    /**
     * Indicate successful communication.
     */
    private boolean succesful;
    
    /**
     * Measure the duration of the send call.
     */
    private long duration;
    
    public EventSenderRunner()
    {
    }

    /**
     * Return the communication duration.
     * 
     * @return the duration the communication took
     */
    public long getDuration() {
        return this.duration;
    }

    /**
     * Return the exception runs into during communication
     * 
     * @return the exception happend
     */
    public Exception getException() {
        return this.exception;
    }

    public byte[][] getResponses() {
        return this.responses;
    }
    
    public boolean isFinished() {
        return this.finished;
    }
    
    public boolean isSuccesful() {
        return this.succesful;
    }

    public void run() {
        long start = System.currentTimeMillis();
        try {
            // A missing list is caught below and stored like any send failure.
            if ( this.events == null ) throw new IllegalArgumentException("parameter event cannot be null");
            this.responses = WwtEventBuilder.getSharedInstance().send(this.events);
            this.succesful = true;
            log.trace("transmission complete");
        } catch (Exception ex) {
            //Remember the exception for later use
            this.exception = ex;
        } catch (Throwable ex) {
            log.error("runs into unexpected", ex);
            this.exception = new Exception(new StringBuffer().append("unexpected: ").append(ex.getMessage()).toString());
        } finally {
            // Set in finally so failed sends also report a duration.
            this.duration = System.currentTimeMillis() - start; 
            // Setting the flag and notifying under the same monitor lets a caller that checks
            // isFinished inside synchronized(this) before waiting avoid missing the wake-up.
            synchronized(this) {
                this.finished = true;
                notifyAll();
            }//synchronized
        }//finally
    }//run()
    
    public void setEvents(List events) {
        if ( events == null ) throw new IllegalArgumentException("parameter event cannot be null");
        this.events = events;
    }

}
