package de.seldelia.infoman.io.linux.time;

public interface TimeServiceListener {
    /**
     * callback after successful timesync has been finish
     */
    void succesfulTimeSync();

    /**
     * callback which receives thrown timesync errors
     *
     * @param ex
     */
    void timeSyncError(Exception ex);
}
