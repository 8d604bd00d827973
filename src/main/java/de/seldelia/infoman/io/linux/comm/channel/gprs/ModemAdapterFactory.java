package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.util.Properties;

/** Factory for creating a modem adapter for
	@see ModemAdapter 
	*/
public final class ModemAdapterFactory {
	public static ModemAdapter createAdapter(ModemChatAdapter modemChatAdapter, String modelId, Properties configuration) {
		return new ModemAdapter(modemChatAdapter, modelId, configuration);
	}
}
