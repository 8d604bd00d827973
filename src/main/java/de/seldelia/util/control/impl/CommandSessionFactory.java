package de.seldelia.util.control.impl;

import java.net.Socket;

/**
 * Factory interface for creation of command sessions.
 * <p>
 *     responsibility:<br>
 *     Creates a DefaultCommandSession instance.
 * </p>
 */
public interface CommandSessionFactory {

    /**
     * Creates a command session instance.
     * @param clientSocket the socket created by server socket
     * @param factory the cache used to create handler
     * @return the command session
     */
    public DefaultCommandSession create(Socket clientSocket, CommandHandlerCache factory);
}
