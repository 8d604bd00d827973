/*
 * Runs as a timer task that queues one keep-alive event for the configured unit ids on each run.
 * `setUnitIds` must have been called beforehand.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Generates periodically a keepAlive event. 
 */

public class KeepAliveTask extends TimerTask
{

    private final static Log log = LogFactory.getLog(KeepAliveTask.class);

    private long[] unitIds;

    public long[] getUnitIds()
    {
        return unitIds;
    }

    public void run()
    {
        try
        {
            Main.eventQueue.add(WwtEventBuilder.getSharedInstance().createKeepAliveEvent(unitIds));
        }
        catch(Throwable ex)
        {
            // Errors are logged rather than thrown, so one failed run does not end the Timer's
            // thread.
            log.error("runs into", ex);
        }
    }

    public void setUnitIds(long[] unitIds)
    {
        // An empty array is rejected here; a null array fails on the length check.
        if(unitIds.length == 0)
        {
            throw new IllegalArgumentException("unitId is missing");
        }
        this.unitIds = unitIds;
    }
}
