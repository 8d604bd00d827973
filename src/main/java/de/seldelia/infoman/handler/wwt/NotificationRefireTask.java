package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;

import java.util.Properties;
import java.util.TimerTask;

public class NotificationRefireTask extends TimerTask {

    NotifyHandlerEntry entry;

    public void init(NotifyHandlerEntry entry) {
        this.entry = entry;
    }

    /**
     * Run this on each interval.
     */
    public void run() {
        // Create notification event
        Properties contentSYM = WwtEventBuilder.getSharedInstance().createNotifyEvent(entry.getUnitId(),
            System.currentTimeMillis(), entry.getNotifyId(), true);

        entry.addOptions(contentSYM);

        // Put event to event queue
        Main.eventQueue.add(contentSYM);
    }

}
