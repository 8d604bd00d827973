package de.seldelia.util.control;

import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.control.impl.CommandHandlerCache;
import de.seldelia.util.control.impl.CommandHandlerFactory;
import de.seldelia.util.control.impl.CommandSessionFactory;
import de.seldelia.util.control.impl.UserCommandSessionFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The control socket opens a server socket and listens for commands.
 *
 * It is enabled by default and can be disabled via properties: controlsocket=false.<br>
 *
 * The control socket creates a CommandSession for each new connection.
 * A command session reads from the InputStream and executes the
 * given command.
 * After given command was executed it is waiting for the next one.<br>
 *<ul>
 * <li>controlsocket=boolean
 * <li>controlsocket.port=int
 * <li>controlsocket.cmd=keyword full.qualified.class.name[]
 *</ul>
 */
public class ControlSocket extends Thread {

    private static final Log log = LogFactory.getLog(ControlSocket.class);
    private CommandHandlerCache commandHandlerCache;
    private CommandSessionFactory commandSessionFactory = new UserCommandSessionFactory();
    private ServerSocket serverSocket;
    private String configurationPrefix = "controlsocket";
    private String handlerConfigurationKey;
    private volatile boolean stop;

    /**
     * Returns the current CommandSessionFactory
     * @return UserCommandSessionFactory if none was set explicitely
     */
    public CommandSessionFactory getCommandSessionFactory() { return commandSessionFactory; }

    /**
     * Returns the current configuration prefix for the control socket.<br>
     * If the control socket was not configured using a prefix then
     * <i>controlsocket</i> is used.
     * @return <i>controlsocket</i> as default
     */
    public String getConfigurationPrefix() { return configurationPrefix; }

    /**
     * Returns the explicitly set configuration key used to find the command handler.
     * If none was set, the prefix followed by .cmd is used for the lookup.
     * @return the explicitly set key or null
     */
    public String getHandlerConfigurationKey() { return handlerConfigurationKey; }

    /**
     * Reads and parses the configuration from given properties.
     * The parsing of the configuration is prefixed with controlsocket
     * and started unless the thread is disabled via controlsocket=false.
     * <div>
     * The server socket uses the port configured using controlsocket.port=int
     * </div>
     * The handlers will be initialized using the configuration predefined.
     * @param properties the configuration properties
     * @throws IOException if the server socket cannot be opened
     */
    public void init(Properties properties) throws IOException {
        if (ConfigParserUtil.parseBoolean(properties.getProperty(configurationPrefix, Boolean.TRUE.toString())) == true) {
            log.trace("init()");
            setDaemon(true);
            int port = Integer.parseInt(properties.getProperty(configurationPrefix + ".port"));
            setName(configurationPrefix + "[" + port +"]");
            initHandlers(properties);
            serverSocket = new ServerSocket(port);
            log.trace("init() done");
            start();
        } else {
            log.debug("disabled");
        }
    }

    /**
     * Waits for a new connection and creates a session for each new connection.
     */
    @Override
    public void run() {
        int unsuccesfulBindCounter = 0;
        while (stop == false && unsuccesfulBindCounter < 5) {
            log.trace("start() wait for connection");
            try {
                Socket socket = serverSocket.accept();
                commandSessionFactory.create(socket, commandHandlerCache).start();
                unsuccesfulBindCounter = 0;
            } catch (IOException ex) {
                log.error("Can't open connection Thread", ex);
                unsuccesfulBindCounter++;
            }
        }
        try {
            serverSocket.close();
        } catch (IOException ex) {
            log.warn("Can't close Server Socket", ex);
        }
    }

    /**
     * Sets the command session factory to be used.
     * If no factory is set an instance of UserCommandSessionFactory will be used
     * @param commandSessionFactory the latter factory to be used.
     */
    public void setCommandSessionFactory(CommandSessionFactory commandSessionFactory) {
        if (commandSessionFactory == null) {
            throw new IllegalArgumentException("commandSessionFactory cannot be null");
        }
        this.commandSessionFactory = commandSessionFactory;
    }

    /**
     * Defines the configuration prefix to be used by the control socket.
     * If no prefix is specified <i>controlsocket</i> will be used
     * @param configurationPrefix the prefix to be used.
     */
    public void setConfigurationPrefix(String configurationPrefix) { this.configurationPrefix = configurationPrefix; }

    /**
     * Defines the key that should be used to look up the command handlers.
     * The handler configuration is looked up using the key controlsocket.cmd.<br>
     * The handlerConfiguration key overrides.
     * @param handlerConfigurationKey the key to be used
     */
    public void setHandlerConfigurationKey(String handlerConfigurationKey) { this.handlerConfigurationKey = handlerConfigurationKey; }

    /**
     * Stops the ControlSocket by setting stop to true.
     * As a result the next waiting loop ends and the control socket will be
     * closed.
     */
    public void shutdown() {
        stop = true;
    }
    
    /**
     * Gets the key used for looking up for handler configuration.
     * The handlerConfigurationKey property overrides.
     * @return handlerConfigurationKey || configurationPrefix + '.cmd'
     */
    protected String getHandlerConfigurationKeyLazy() {
        if (handlerConfigurationKey != null) {
            return handlerConfigurationKey;
        }
        return configurationPrefix + ".cmd";
    }

    /**
     * Builds the command handler cache from the configured
     * "keyword class.name" entries.
     * @param configuration the configuration properties
     */
    protected void initHandlers(Properties configuration) {
        String[] config = ConfigParserUtil.getStringArray(configuration, getHandlerConfigurationKeyLazy());
        Properties commandHandlers = new Properties();
        for (int index = 0; index < config.length; index++) {
            String[] map = StringUtils.split(config[index]);
            commandHandlers.setProperty(map[0], map[1]);
        }
        CommandHandlerFactory factory = new CommandHandlerFactory(commandHandlers);
        commandHandlerCache = new CommandHandlerCache(factory);
    }
}
