package de.seldelia.util.control.impl;

import java.net.Socket;

/**
 * Creates instances of DefaultCommandSession.
 */
public class DefaultCommandSessionFactory implements CommandSessionFactory {

    /**
     * Creates a command session instance
     * @param clientSocket the socket created by server socket
     * @param factory the cache used to create handler
     * @return the created DefaultCommandSession
     */
    public DefaultCommandSession create(Socket clientSocket, CommandHandlerCache factory) {
        return new DefaultCommandSession(clientSocket, factory);
    }
}
