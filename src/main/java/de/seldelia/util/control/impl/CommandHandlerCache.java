package de.seldelia.util.control.impl;

import de.seldelia.util.control.CommandHandler;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * CommandHandlerCache keeps CommandHandler-instances for multiple execution used.
 * It creates a new one for each key using the factory.
 */
public class CommandHandlerCache {
    private final CommandHandlerFactory factory;
    private final Map commandHandlers = new HashMap();

    /**
     * <p>Create an instance of CommandHandlerCache.</p>
     * <p>The cache provides the same CommandHandler for each request.</p>
     * <p>Note: when the CommandHandler initializes itself it should do
     * not throw a NoClassDefinitionFound exception because it
     * will be lost.</p>
     * @param factory the factory to be used
     */
    public CommandHandlerCache(CommandHandlerFactory factory) {
        this.factory = factory;
    }

    /**
     * Gives the CommandHandler for given name.
     * If the CommandHandler does not exists yet it will be created using
     * the provided factory.
     * @param name the name of the CommandHandler.
     * @return the created or cached existing CommandHandler
     */
    public synchronized CommandHandler get(String name) {
        if (commandHandlers.containsKey(name) == false) {
            CommandHandler handler = create(name);
            commandHandlers.put(name, handler);
            return handler;
        } else {
            return (CommandHandler) commandHandlers.get(name);
        }
    }

    /**
     * Creates the CommandHandler using the CommandHandlerFactory
     * @return a new CommandHandler for given name
     */
    protected CommandHandler create(String name) {
        return factory.create(name);
    }
}
