package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.io.InfomanPlattformService;

import java.io.IOException;
import java.util.Date;

public interface TimeService extends InfomanPlattformService {
    void addTimeServiceListener(TimeServiceListener listener);

    /**
     * executes synchronization now.
     *
     * @return the current date
     * @throws Exception
     */
    Date forceSync() throws Exception;

    /**
     * gets the current time for this service.
     *
     * @return the service specific current time
     */
    Date getCurrentTime() throws IOException;

    void removeTimeServiceListener(TimeServiceListener listener);
}
