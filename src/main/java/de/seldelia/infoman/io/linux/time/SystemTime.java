package de.seldelia.infoman.io.linux.time;

import java.util.Date;
import java.util.Properties;

public interface SystemTime {
    /**adjust the system time by the given time offset (diff).
     *
     * @param offset
     * @throws Exception
     */
    void adjust(long offset)   throws Exception;

	void configure(Properties properties) throws Exception;

	/**
	 * set the current system time.
	 *
	 * @param date
	 * @throws Exception
	 */
	void setSystemTime(Date date) throws Exception;
}
