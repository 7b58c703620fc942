/*
 * Fetches a text body over plain HTTP. connect only records the target URI, send performs one GET
 * against it and keeps the UTF-8 body, and receiveAsString hands that body out once. Calls must go
 * connect, send, receiveAsString, and a second receive without another send throws. Any failure of
 * the GET, including a status of 300 or above, reaches the caller as an
 * UnexpectedMessageException, and the encrypted variants always throw.
 */
package com.valrabex.codelogin.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.AlreadyConnectedException;

/**
 * Connector for plain HTTP requests, such as the configuration and the challenge of an
 * authentication module. Each send makes one GET of the connected URL, and the response body is
 * what the next receive returns.
 */
final class HTTPStandardConnector implements HttpConnector {

	private int connectTimeout;
	private int receiveTimeout;
	private URI uri;
	private String response;

	HTTPStandardConnector(int connectTimeout, int receiveTimeout) {
		this.connectTimeout = connectTimeout;
		this.receiveTimeout = receiveTimeout;
	}

	@Override
	public final void connect(String ip, int port) throws AlreadyConnectedException, UnknownHostException, IOException {
		connect(URI.create("http://" + ip + ":" + port + "/"));
	}

	@Override
	public final void connect(URI uri) throws AlreadyConnectedException, UnknownHostException, IOException {
		// No socket is opened here; the URI is only stored, so an unreachable host shows up at the
		// next send.
		this.uri = uri;
	}

	@Override
	public final void close() throws IOException {
		uri = null;
		// Dropping the response keeps a body fetched before close out of a later receive.
		response = null;
	}

	/**
	 * The callers send empty messages, so nothing of the message goes with the GET.
	 */
	@Override
	public final void send(String message) throws UnexpectedMessageException {
		try {
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(receiveTimeout);
			// getResponseCode performs the request, so both timeouts must be set before it.
			int status = connection.getResponseCode();
			// Redirects and errors alike end here: 302 and 404 both fail the send.
			if (status >= 300) {
				throw new IOException("HTTP connection to " + uri + " was " + status);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// Reads until end of stream, when read returns -1.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			response = body.toString("UTF-8");
			CodeloginLogger.d("CodeloginAPI", "HTTPStandardConnector - send: Received '" + response + "' from " + uri);
		} catch (Exception e) {
			// Any failure, the status IOException included, becomes one exception whose text names
			// the URI and the cause.
			throw new UnexpectedMessageException("Error sending data to " + uri + ". Reason: " + e);
		}
	}

	@Override
	public final void send(String message, ISecurityProvider encoder) throws UnexpectedMessageException {
		throw new UnexpectedMessageException("Plain HTTP sends no encrypted data");
	}

	@Override
	public final String receiveAsString() throws UnexpectedMessageException, SocketTimeoutException, InterruptedException {
		if (response == null) {
			throw new UnexpectedMessageException("Nothing received from " + uri);
		}
		String result = response;
		// Clearing here makes each body readable only once.
		response = null;
		return result;
	}

	@Override
	public final String receiveAsString(ISecurityProvider decoder) throws UnexpectedMessageException, SocketTimeoutException, InterruptedException {
		throw new UnexpectedMessageException("Plain HTTP receives no encrypted data");
	}
}
