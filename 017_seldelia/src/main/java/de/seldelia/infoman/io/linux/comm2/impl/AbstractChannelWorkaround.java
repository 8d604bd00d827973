package de.seldelia.infoman.io.linux.comm2.impl;

import de.seldelia.infoman.io.linux.comm2.ChannelWorkaround;
import de.seldelia.infoman.io.linux.comm2.CommunicationChannel;

public abstract class AbstractChannelWorkaround
		implements ChannelWorkaround {
	
	CommunicationChannel channel;
	
	public AbstractChannelWorkaround(	CommunicationChannel channel) {
		this.channel = channel;
	}
	
	public CommunicationChannel getChannel() {
		return channel;
	}
	
}
