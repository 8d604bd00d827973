package de.seldelia.infoman.handler.wwt.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Socket factory for the "https" protocol of the event transmission, registered
 * by {@link de.seldelia.infoman.handler.wwt.WwtEventBuilder} when the
 * configuration key "network.event.protocol.ssl.pureTLS" is enabled.
 * <p>
 * It was built on the PureTLS library, which no package registry serves; it
 * creates the TLS sockets over the SSL sockets of the JDK
 * ({@link SSLSocketFactory#getDefault()}).
 * </p>
 */
public class PureTLSProtocolSocketFactory implements SecureProtocolSocketFactory {

    /** logger */
    private static final Log log = LogFactory.getLog(PureTLSProtocolSocketFactory.class);

    /**
     * Creates the factory.
     */
    public PureTLSProtocolSocketFactory() {
        super();
    }

    /**
     * @return the SSL socket factory of the JDK
     */
    private static SSLSocketFactory getSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Creates a TLS socket connected to the given host and port.
     * 
     * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int)
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        if (log.isTraceEnabled()) {
            log.trace("createSocket() " + host + ":" + port);
        }
        return getSocketFactory().createSocket(host, port);
    }

    /**
     * Creates a TLS socket connected to the given host and port, bound to the
     * given local address and port.
     * 
     * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException, UnknownHostException {
        if (log.isTraceEnabled()) {
            log.trace("createSocket() " + host + ":" + port + " local " + localAddress + ":" + localPort);
        }
        return getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * Creates a TLS socket connected to the given host and port, bound to the
     * given local address and port, within the connection timeout of the
     * parameters (0: no timeout).
     * 
     * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int, org.apache.commons.httpclient.params.HttpConnectionParams)
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
        HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        int timeout = params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        if (log.isTraceEnabled()) {
            log.trace("createSocket() " + host + ":" + port + " local " + localAddress + ":" + localPort
                + " timeout " + timeout);
        }
        Socket socket = getSocketFactory().createSocket();
        try {
            SocketAddress localSocketAddress = new InetSocketAddress(localAddress, localPort);
            SocketAddress remoteSocketAddress = new InetSocketAddress(host, port);
            socket.bind(localSocketAddress);
            socket.connect(remoteSocketAddress, timeout);
        } catch (java.net.SocketTimeoutException ex) {
            socket.close();
            throw new ConnectTimeoutException("The host did not accept the connection within timeout of "
                + timeout + " ms");
        } catch (IOException ex) {
            socket.close();
            throw ex;
        }
        return socket;
    }

    /**
     * Layers a TLS socket over an existing socket (e.g. a proxy tunnel).
     * 
     * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException, UnknownHostException {
        if (log.isTraceEnabled()) {
            log.trace("createSocket() layered over " + socket + " to " + host + ":" + port);
        }
        return getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * All instances are equal, so that httpclient can reuse connections.
     */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(getClass());
    }

    /**
     * @see #equals(Object)
     */
    public int hashCode() {
        return getClass().hashCode();
    }
}
