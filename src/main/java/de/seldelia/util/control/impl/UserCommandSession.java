package de.seldelia.util.control.impl;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserCommandSession extends DefaultCommandSession {

    private static final Log log = LogFactory.getLog(UserCommandSession.class);
    private static final String WELCOME_MESSAGE = "\n\t*** Infoman ControlSocket ***";
    private static final String BYE_MESSAGE = "\n\t*** Infoman ControlSocket closed ***\n";
    private static final String LINE = "\n-------------------------------------------------------------------------";
    private static final String PROMPT = "\nControlSocket# ";

    public UserCommandSession(Socket clientSocket, CommandHandlerCache commandHandlerCache) {
        super(log, clientSocket, commandHandlerCache);
    }

    /** Prints the prompt before accepting input stream. */
    @Override
    protected void beforeAcceptingCommand() {
        out.print(PROMPT);
        out.flush();
    }

    /** Prints the welcome message to the out stream. @see #WELCOME_MESSAGE */
    @Override
    protected void beginSession() {
        out.println(WELCOME_MESSAGE + LINE);
    }

    /** Prints the close message to the out stream. @see #BYE_MESSAGE */
    @Override
    protected void endSession() {
        out.println(LINE+BYE_MESSAGE);
    }
}
