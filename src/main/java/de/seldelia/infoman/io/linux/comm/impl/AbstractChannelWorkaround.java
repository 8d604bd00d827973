/*
 * Base for ChannelWorkaround implementations that stores the CommunicationChannel passed to its
 * constructor and returns it from getChannel.
 */
package de.seldelia.infoman.io.linux.comm.impl;

import de.seldelia.infoman.io.linux.comm.ChannelWorkaround;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;

public abstract class AbstractChannelWorkaround
		implements ChannelWorkaround {
	
	/**
	 * Package-private, so classes in this package can read or reassign it directly.
	 */
	CommunicationChannel channel;
	
	public AbstractChannelWorkaround(	CommunicationChannel channel) {
		this.channel = channel;
	}
	
	public CommunicationChannel getChannel() {
		return channel;
	}
	
}
