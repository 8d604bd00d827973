package de.seldelia.util.control.impl;

import java.net.Socket;

/**
 * Creates the user command session.
 */
public class UserCommandSessionFactory implements CommandSessionFactory {

    /**
     * Creates the command session instance as UserCommandSession
     * @param clientSocket the socket created by the server socket
     * @param factory the command handler cache
     */
    public DefaultCommandSession create(Socket clientSocket, CommandHandlerCache factory) {
        return new UserCommandSession(clientSocket, factory);
    }
}
