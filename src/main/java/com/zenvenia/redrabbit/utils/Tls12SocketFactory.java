/*
 * Wraps another SSLSocketFactory and limits every socket it creates to TLS 1.2. Each createSocket
 * overload passes its arguments straight to the wrapped factory and then runs the result through
 * one helper that sets the enabled protocols. Cipher suite queries are passed through unchanged,
 * so only the protocol list differs from the wrapped factory.
 */
package com.zenvenia.redrabbit.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole list, so a socket from this factory offers TLS 1.2
     * and nothing else.
     */
    private static final String[] tlsProtocols = {"TLSv1.2"};

    /**
     * Does all the real socket creation; this class only adjusts the protocols of what it returns.
     */
    final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    /**
     * Sockets that are not SSLSocket instances are returned unchanged, so the protocol limit
     * applies only to SSL sockets.
     */
    private Socket enableTls12(Socket socket) {
        if(socket instanceof SSLSocket){
            ((SSLSocket) socket).setEnabledProtocols(tlsProtocols);
        }

        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over an already connected socket s; autoClose decides whether closing the SSL
        // socket also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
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
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
