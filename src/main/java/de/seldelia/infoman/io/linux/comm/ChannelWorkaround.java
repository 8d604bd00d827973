package de.seldelia.infoman.io.linux.comm;

/**
 * A runnable interface to handle workarounds
 */
public interface ChannelWorkaround extends Runnable {

    /**
     * Communication channel the worker is working on
     * @return communication channel the worker is working on
     */
    public CommunicationChannel getChannel();

}
