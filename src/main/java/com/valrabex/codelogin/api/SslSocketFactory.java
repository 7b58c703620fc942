/*
 * Opens TLS sockets for the Apache HttpClient https scheme. connectSocket binds and connects a
 * plain socket with the timeouts from HttpParams, then createSocket layers TLS from the default
 * SSLSocketFactory over it. The handshake runs before the socket is returned, so certificate and
 * host name errors surface as IOException while connecting.
 */
package com.valrabex.codelogin.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory of the https scheme: TLS over the platform's default context and trust store,
 * with the server's host name checked against its certificate.
 */
@SuppressWarnings("deprecation")
final class SslSocketFactory implements LayeredSocketFactory {

	@Override
	public final Socket createSocket() throws IOException {
		return new Socket();
	}

	@Override
	public final Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket();
		// Binds only when a local address or port is asked for; a negative port becomes 0, which
		// lets the system pick one.
		if ((localAddress != null) || (localPort > 0)) {
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// autoClose true makes closing the TLS socket close the plain one under it.
		return createSocket(socket, host, port, true);
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
		SSLParameters parameters = sslSocket.getSSLParameters();
		// HTTPS endpoint identification makes the handshake compare the host name with the
		// certificate.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(parameters);
		sslSocket.startHandshake();
		return sslSocket;
	}

	@Override
	public final boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}
}
