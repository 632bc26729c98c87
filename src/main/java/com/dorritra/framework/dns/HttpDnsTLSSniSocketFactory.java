/*
 * Wraps the platform's default TLS socket factory for one HttpsURLConnection. Only the layering
 * createSocket, which starts TLS over an already connected plain socket, is changed: it takes the
 * host name from the connection's Host request header, so a request sent to an address still names
 * the site's host in the handshake. Every other method passes straight to the default factory.
 */
package com.dorritra.framework.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets for a connection made to an IP: the handshake names (SNI) the host of the
 * connection's Host header instead of the IP.
 */
public class HttpDnsTLSSniSocketFactory extends SSLSocketFactory {
    /**
     * The Host header must be set on this connection before it connects, or the handshake falls
     * back to the host it was given.
     */
    private final HttpsURLConnection connection;
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    public HttpDnsTLSSniSocketFactory(HttpsURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public Socket createSocket(Socket plain, String host, int port, boolean autoClose) throws IOException {
        String peerHost = connection.getRequestProperty("Host");
        return delegate.createSocket(plain, peerHost != null ? peerHost : host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
