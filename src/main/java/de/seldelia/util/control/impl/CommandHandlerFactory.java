package de.seldelia.util.control.impl;

import de.seldelia.util.control.CommandHandler;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the CommandHandler by instantiating the predefined class.
 */
public class CommandHandlerFactory {
    private static final Log log = LogFactory.getLog(CommandHandlerFactory.class);
    private final Properties commands;

    /**
     * <p>Creates a CommandHandlerFactory which will create the CommandHandler.</p>
     * <p>The setup properties passed construction describe which command
     * has to be mapped for which class.</p>
     * @param commands predefines properties for handlers
     */
    public CommandHandlerFactory(Properties commands) {
        this.commands = commands;
    }

    /**
     * Creates the CommandHandler for given command.
     * @return the configured command handler for given key
     * @param command the command for which to look for a handler
     * @throws IllegalArgumentException if the CommandHandler is unknown or cannot be created.
     */
    public CommandHandler create(String command) {
        String className = commands.getProperty(command);
        if (className == null) {
            throw new IllegalArgumentException("unkown command '" + command + "'");
        }
        try {
            Class clazz = Class.forName(className);
            return (CommandHandler)clazz.newInstance();
        } catch (Exception ex) {
            log.error("runs into", ex);
            throw new IllegalArgumentException(ex.getMessage());
        }
    }
}
