package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

/** wrapper for chat interface.
	@see ChatUtil
	*/
public interface ModemChatAdapter {
	ChatResponse chat(String modemPortName, String tmpl, String chatTempFileName, Object[] params) throws IOException;
}
