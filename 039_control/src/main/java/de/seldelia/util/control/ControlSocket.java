/*
 * Listens on a configured TCP port in a background daemon thread and hands each accepted
 * connection to a session built by a pluggable factory. init reads the enable flag, the port and
 * the handler list from properties, builds the shared handler cache, binds the server socket and
 * starts the thread. run then loops on accept until it is stopped. The configuration setters take
 * effect only if called before init, and shutdown needs init to have bound the socket first. Every
 * session receives the one handler cache built here.
 */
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

public class ControlSocket extends Thread {
    private static final Log log = LogFactory.getLog(ControlSocket.class);

    private CommandHandlerCache commandHandlerCache;

    private CommandSessionFactory commandSessionFactory = new UserCommandSessionFactory();

    private ServerSocket serverSocket;

    private String configurationPrefix = "controlsocket";

    private String handlerConfigurationKey;

    /**
     * Written by the thread that calls shutdown and read by the accept loop, hence volatile.
     */
    private volatile boolean stop;

    /**
     * @return Returns the commandSessionFactory.
     */
    public CommandSessionFactory getCommandSessionFactory() {
	return commandSessionFactory;
    }

    /**
     * @return Returns the configurationPrefix.
     */
    public String getConfigurationPrefix() {
	return configurationPrefix;
    }

    public String getHandlerConfigurationKey() {
	return handlerConfigurationKey;
    }

    /**
     * @param properties
     * @throws IOException
     */
    public void init(Properties properties) throws IOException {
	// The flag defaults to true, so a missing key enables the socket; only a value that parses as
	// false disables it.
	if (ConfigParserUtil.parseBoolean(properties.getProperty(configurationPrefix, Boolean.TRUE.toString()))) {
	    log.trace("init()");
	    setDaemon(true);
	    // A missing or non-numeric port value makes parseInt throw NumberFormatException before
	    // anything is bound.
	    int port = Integer.parseInt(properties.getProperty(configurationPrefix + ".port"));
	    setName(configurationPrefix + "[" + port + "]");
	    // Handlers are built before binding and starting, so the first accepted connection already
	    // finds the cache set.
	    initHandlers(properties);
	    serverSocket = new ServerSocket(port);
	    log.trace("init() done");
	    start();
	}
	else {
	    log.debug("disabled");
	}
    }

    public void run() {
	int unsuccesfulBindCounter = 0;
	// The counter tracks consecutive accept failures: five in a row end the loop, and any
	// successful accept resets it to zero.
	while (!stop && unsuccesfulBindCounter < 5) {
	    log.trace("start() wait for connection");
	    try {
		Socket socket = serverSocket.accept();
		// The connection that shutdown opens to wake accept arrives here and gets no session.
		if (!stop) {
		    commandSessionFactory.create(socket, commandHandlerCache).start();
		    unsuccesfulBindCounter = 0;
		}
		else {
		    log.trace("controlSocket:" + serverSocket.getLocalPort() + " stoped");
		}
	    }
	    catch (IOException ex) {
		log.error("Can't open connection Thread", ex);
		unsuccesfulBindCounter++;
	    }
	}
	// Reached both after a stop and after five failures, so the port is released in either case.
	try {
	    serverSocket.close();
	}
	catch (IOException ex) {
	    log.warn("Can't close Server Socket", ex);
	}
	log.trace("controlSocket:" + serverSocket.getLocalPort() + " stop done");
    }

    /**
     * @param commandSessionFactory The commandSessionFactory to set.
     */
    public void setCommandSessionFactory(CommandSessionFactory commandSessionFactory) {
	if (commandSessionFactory == null) {
	    throw new IllegalArgumentException("commandSessionFactory cannot be null");
	}
	this.commandSessionFactory = commandSessionFactory;
    }

    /**
     * @param configurationPrefix The configurationPrefix to set.
     */
    public void setConfigurationPrefix(String configurationPrefix) {
	this.configurationPrefix = configurationPrefix;
    }

    public void setHandlerConfigurationKey(String handlerConfigurationKey) {
	this.handlerConfigurationKey = handlerConfigurationKey;
    }

    /**
     * Shutdown the control Socket Service<br>
     */
    public void shutdown() {
	log.trace("shutdown() " + serverSocket.getLocalPort());
	// The flag is set before the wake-up connection, so the loop sees it as soon as accept
	// returns.
	stop = true;
	try {
	    // connect once so the blocking accept() returns and sees the stop flag
	    Socket socket = new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort());
	    socket.close();
	    serverSocket.close();
	}
	catch (IOException ex) {
	    log.error("shutdown()", ex);
	}
	log.trace("shutdown() done " + serverSocket.getLocalPort());
    }

    protected String getHandlerConfigurationKeyLazy() {
	if (handlerConfigurationKey != null) {
	    return handlerConfigurationKey;
	}
	// With the default prefix this yields "controlsocket.cmd".
	return configurationPrefix + ".cmd";
    }

    protected void initHandlers(Properties configuration) {
	String[] config = ConfigParserUtil.getStringArray(configuration, getHandlerConfigurationKeyLazy());
	Properties commandHandlers = new Properties();
	for (int index = 0; index < config.length; index++) {
	    // Each entry is split on whitespace into a command name and its handler value, so "help x"
	    // maps help to x. A later entry with the same name replaces the earlier one, and an entry
	    // with fewer than two tokens throws ArrayIndexOutOfBoundsException.
	    String map[] = StringUtils.split(config[index]);
	    commandHandlers.setProperty(map[0], map[1]);
	}
	CommandHandlerFactory factory = new CommandHandlerFactory(commandHandlers);
	commandHandlerCache = new CommandHandlerCache(factory);
    }
}
