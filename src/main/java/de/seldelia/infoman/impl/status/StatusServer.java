package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  The statusserver module provide a very simple server, whitch provide
 *  a list of implemented status pages, witch results from it's registered page
 *  factories. 
 *  
 *  NOTE: The request of a client is not read, every client gets the page of
 *  the server's page factory and the connection is closed.
 *  
 *  {@link #init(Properties)} creates among others: 
 *  * port 8080 : status about logical and HW io object.
 *  * port 8081 : information about unit description and software status.
 *  * port 8082 : information about unit and task state.
 *  * port 8083 : information about gsm state.
 *  * port 8084 : information about download thrading (http interface)
 *  * port 8085 : information about internal debugging and control. 
 * 
 * @see StatusPageFactory
 * @see BaseStatusPageImpl
 *
 */
public class StatusServer implements Runnable {
	/**
	 * The property to set the charset.
	 */
	protected static final String CHARSET_KEY = "statusserver.charsetname";

	/**
	 * The logging instance.
	 */
	private static final Log log = LogFactory.getLog(StatusServer.class);

	/**
	 * The instance counter.
	 */
	private static int instanceCounter = 0;

	/**
	 * The open server sockets of the servers, closed by {@link #stopAll()}.
	 */
	private static final List serverSockets = new ArrayList();

	/**
	 * Set by {@link #stopAll()}: the servers stop and are not restarted.
	 */
	private static volatile boolean stopped = false;

	/**
	 * Stops all status servers by closing their server sockets.
	 */
	public static void stopAll() {
		stopped = true;
		synchronized (serverSockets) {
			Iterator it = serverSockets.iterator();
			while (it.hasNext()) {
				ServerSocket server = (ServerSocket) it.next();
				try {
					server.close();
				} catch (IOException ex) {
					log.warn("stopAll() runs for port " + server.getLocalPort() + " into", ex);
				}
			}
			serverSockets.clear();
		}
	}

	/**
	 * Creates and starts the default status servers, unless the property
	 * "statusserver" is false.
	 * 
	 * @throws Exception
	 */
	public static void init(Properties props) throws Exception {
		if (ConfigParserUtil.parseBoolean(props.getProperty("statusserver",
				Boolean.TRUE.toString()))) {
			log.trace("init()");
			StatusServer.create(8080, new IOStatusImpl(props), props);
			StatusServer.create(8081, new UnitDataImpl(props), props);
			StatusServer.create(8082, new StatesImpl(props), props);
			StatusServer.create(8083, new CommunicationImpl(props), props);
			StatusServer.create(8084, new DownloadImpl(props), props);
			StatusServer.create(8085, new InternalDebugImpl(props), props);
			StatusServer.create(8086, new ConfigImpl(props), props);
			StatusServer.create(8087, new DocumentsImpl(props), props);
			StatusServer.create(8090, new GPSPositionImpl(props), props);
			log.trace("init() done");
		} else {
			log.warn("disabled");
		}
	}

	/**
	 * The used {@link StatusPageFactory} to create the status page which is
	 * served on {@link #getPort()}.
	 */
	private StatusPageFactory pageFacotry;

	/**
	 * The port on whitch the server listen for clients.
	 */
	private int port = 80;

	/**
	 * The charsetName for output encoding.
	 */
	private String charsetName;

	/**
	 * The instance number of the server.
	 */
	private final int instanceNumber;

	/**
	 * The infoman.xml properties.
	 */
	private Properties properties;
	/**
	 * Convinience constructor.
	 * 
	 */
	public StatusServer() {
		this.instanceNumber = incInstanceCounter();
	}

	/**
	 * @return the charsetName
	 */
	public String getCharsetName() {
		return charsetName;
	}

	/**
	 * @return the instanceNumber
	 */
	public int getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * @return the pageFacotry
	 */
	public StatusPageFactory getPageFacotry() {
		return pageFacotry;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		ServerSocket server = null;
		int errors = 0;
		try {
			server = new ServerSocket(port);
			synchronized (serverSockets) {
				serverSockets.add(server);
			}
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("runs for port " + port
						+ " during setup server socket into", ex);
			}
			return;
		}
		while (errors < 5 && !stopped) {
			try {
				Socket client = server.accept();
				processRequestNoWait(client);
				errors = 0;
			} catch (Throwable e) {
				log.error("runs into", e);
				errors++;
			}
		}
		// too many errors in a row: start a new server for this port
		if (!stopped) {
			StatusServer.create(getPort(), getPageFacotry(), getProperties());
		}
	}

	/**
	 * @param charsetName
	 *            the charsetName to set
	 */
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	/**
	 * @param pageFacotry
	 *            the pageFacotry to set
	 */
	public void setPageFacotry(StatusPageFactory pageFacotry) {
		if (pageFacotry == null) {
			throw new IllegalArgumentException(
					"parmeter pageFactory cannot be null");
		}
		this.pageFacotry = pageFacotry;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("port out of range [0..65535]");
		}
		this.port = port;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Create a instance and calls {@link Thread#start()}.
	 * 
	 * @param port
	 * @param pageFacotry
	 */
	protected static void create(int port, StatusPageFactory pageFacotry,
			Properties properties) {
		StatusServer server = new StatusServer();
		server.setPort(port);
		server.setPageFacotry(pageFacotry);
		server.setProperties(properties);
		if (properties.containsKey(CHARSET_KEY)) {
			server.setCharsetName(properties.getProperty(CHARSET_KEY));
			if (log.isTraceEnabled()) {
				log.trace("create() used charset: " + server.getCharsetName());
			}
		}
		Thread t = new Thread(DefaultThreadGroup.getSharedInstance(), server,
				"StatusServer[" + server.getPort() + "]-"
						+ server.getInstanceNumber());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * To get the instance number of a instance, but synchronized.
	 * 
	 * @return
	 */
	protected synchronized static int incInstanceCounter() {
		int number = instanceCounter++;
		return number;
	}

	/**
	 * Processes the request of a client.
	 * 
	 * @param client
	 */
	protected void processRequest(Socket client) {
		log.trace("processRequest()");
		try {
			OutputStream out;
			byte[] page;
			if (charsetName == null) {
				page = pageFacotry.getPage().getBytes();

			} else {
				page = pageFacotry.getPage().getBytes(charsetName);
			}
			log.trace("processRequest() - page builded");
			out = client.getOutputStream();
			out.write(page);
			out.flush();
			out.close();
			client.close();
		} catch (Throwable e) {
			log.error("forkRequestHandling() runs into", e);
		}
		log.trace("processRequest() done");
	}

	protected void processRequestNoWait(final Socket client) {
		log.trace("processRequestNoWait() fork");
		Runnable r = new Runnable() {

			public void run() {
				try {
					processRequest(client);
				} catch (Throwable ex) {
					log.error("processRequest() runs into", ex);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
}
