package com.valrabex.codelogin.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.AlreadyConnectedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Connector to communicate with the security server through HTTP(S) GET
 * requests.
 * <p>
 * Data is sent Base64 encoded as a request parameter, and the first line of
 * each response is queued to be read by the <code>receive()</code> methods,
 * which decode it from Base64.
 * </p>
 * <p>
 * In the same way, this class can send an array of text or bytes, optionally
 * encrypted with a security provider.
 * </p>
 * 
 */
public final class HTTPSecureConnector implements HttpConnector {

	protected static final String HANDLE_REDIRECT = "http.protocol.handle-redirects";
	private static final String userAgent = System.getProperty("http.agent");

	private String url;

	private boolean closed;

	private ISecurityProvider securityProvider;

	private HttpParams params;
	private ClientConnectionManager connectionManager;
	private DefaultHttpClient httpClient;

	/**
	 * Static, so shared by every instance. A value of 0 means no timeout for HttpClient. Here 0
	 * also makes dequeue return at once.
	 */
	private static int receiveTimeout = 0;
	private static int connectTimeout = 0;

	private boolean awaitingResponse;

	/**
	 * Static response-time statistics shared by every instance.
	 */
	private static long maxResponseTime = 0;
	private static long minResponseTime = 0;

	private MessageQueue messageQueue;

	private Signal signal;

	/**
	 * Construct a new instance. The shared timeouts are only raised, never
	 * lowered.
	 * 
	 * @param connectTimeout connection timeout in milliseconds
	 * @param receiveTimeout receive timeout in milliseconds
	 */
	HTTPSecureConnector(int connectTimeout, int receiveTimeout) {
		closed = false;
		awaitingResponse = false;

		messageQueue = new MessageQueue();
		signal = new Signal();

		// The static values are copied into params below. Later changes reach only connectors
		// built afterwards.
		if (connectTimeout > HTTPSecureConnector.connectTimeout) {
			HTTPSecureConnector.connectTimeout = connectTimeout;
		}
		if (receiveTimeout > HTTPSecureConnector.receiveTimeout) {
			HTTPSecureConnector.receiveTimeout = receiveTimeout;
		}

		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", new SslSocketFactory(), 443));
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 10);
			// At most one pooled connection per route and 10 overall.
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			params.setParameter("http.useragent", userAgent);

			HttpConnectionParams.setConnectionTimeout(params, HTTPSecureConnector.connectTimeout);
			HttpConnectionParams.setSoTimeout(params, HTTPSecureConnector.receiveTimeout);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");

			connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(connectionManager, params);

			// Redirects are followed, so the status checked after execute is that of the final
			// response.
			httpClient.getParams().setBooleanParameter(HANDLE_REDIRECT, true);
		}
		catch (Exception e) {
			// ignored; the client is left unset
		}
	}

	/**
	 * Not implemented: always throws.
	 * 
	 * @param socket
	 * @param connectTimeout
	 * @param receiveTimeout
	 * @throws SocketTimeoutException always
	 */
	protected HTTPSecureConnector(Socket socket, int connectTimeout, int receiveTimeout) throws SocketTimeoutException {
		throw new SocketTimeoutException("Method not implemented");
	}

	/**
	 * Stores the URL of the security server used by the following requests.
	 * 
	 * @throws IOException
	 * @throws UnknownHostException
	 * @throws AlreadyConnectedException
	 */
	@Override
	public final void connect(URI url) throws AlreadyConnectedException, UnknownHostException, IOException {
		// No network access here; the URL is only kept for later requests.
		this.url = url.toString();

		CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - connect: Connecting to URL " + this.url);

	}

	@Override
	public final void connect(String ip, int port) throws AlreadyConnectedException, UnknownHostException, IOException {
	}

	/**
	 * Sends a byte array, Base64 encoded.
	 * 
	 * @param data
	 * @throws UnexpectedMessageException
	 *             exception
	 */
	public final void send(byte[] data) throws UnexpectedMessageException {

		try {
			// send(String) does the Base64 encoding
			String dataS = new String(data);

			send(dataS);
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error sending data " + data + ". Reason: " + e.getMessage());
		}

	}

	/**
	 * Sends a string, Base64 encoded, as a DATA request and queues the first
	 * line of the response.
	 * 
	 * @param data to be sent
	 * @throws UnexpectedMessageException
	 *             exception
	 */
	@Override
	public final void send(String data) throws UnexpectedMessageException {
		try {
			String dataS = Base64.encode(data);
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("requestType", "DATA"));
			params1.add(new BasicNameValuePair("data", dataS));

			// Only the stored url gains the "?". Query parameters are rebuilt per request and
			// never stored, so they don't pile up.
			if (!url.endsWith("?")) {
				url += "?";
			}

			String params = URLEncodedUtils.format(params1, "utf-8");

			URI handshakeUri = new URI(url + params);

			// Sets the one-shot flag that the await() below consumes. If await came first on this
			// thread with no earlier signal, it would block forever.
			signal.signal();

			HttpGet handshake = new HttpGet(handshakeUri);

			long start = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(handshake);
			long duration = System.currentTimeMillis() - start;

			// The first measured request sets both values. For example, durations 120, 80 and 200
			// ms give Max 200 and Min 80. A first duration of 0 ms leaves both at 0, so the next
			// request sets them again.
			if ((maxResponseTime == 0) && (minResponseTime == 0)) {
				maxResponseTime = duration;
				minResponseTime = duration;
			}
			else {
				if (maxResponseTime < duration) {
					maxResponseTime = duration;
				}
				else {
					if (minResponseTime > duration) {
						minResponseTime = duration;
					}
				}
			}

			StatusLine statusLine = response.getStatusLine();

			// Any status of 300 or more, after redirects, is an error. Lower codes are accepted.
			// Its connection is given back to the pool, which holds one per route.
			if (statusLine.getStatusCode() >= 300) {
				handshake.abort();
				throw new IOException("HTTPS GET connection to " + handshakeUri + " was " + statusLine.getStatusCode() + ". Cannot carry on with the next one");
			}

			// Tells receiveData that a response is already queued, so its first pass dequeues
			// without polling.
			awaitingResponse = true;

			signal.await();

			InputStreamReader isr = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
			BufferedReader reader = new BufferedReader(isr);

			// Only the first line of the body is used. An empty body queues null, which
			// receiveData reports as a timeout. Closing the body gives the connection back.
			String result = reader.readLine();
			reader.close();

			messageQueue.enqueue(result);

			if (CodeloginLogger.isEnabled()) {
				logExchange(response, data == null ? "" : data, duration, result, statusLine.getStatusCode());
			}
		}
		catch (SocketTimeoutException e) {
			// Raising the shared timeouts here affects only connectors built later. The int cast
			// truncates, and a timeout of 0 stays 0.
			connectTimeout = (int) (connectTimeout * ApiConstants.timeoutIncreaseFactor);
			receiveTimeout = (int) (receiveTimeout * ApiConstants.timeoutIncreaseFactor);

			throw new UnexpectedMessageException("Error sending data, with content '" + data + "'. Reason: " + e);
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error sending data, with content '" + data + "'. Reason: " + e.getMessage());
		}
	}

	/**
	 * Sends a byte array that first must be encrypted.
	 * 
	 * @param data
	 * @param securityProvider
	 *            encryption mechanism to be applied to data
	 * @throws UnexpectedMessageException
	 *             exception
	 */
	public final void send(byte[] data, ISecurityProvider securityProvider) throws UnexpectedMessageException {
		sendRequest(data, "DATA", securityProvider);
	}

	private void sendRequest(byte[] data, String tag, ISecurityProvider securityProvider) throws UnexpectedMessageException {
		try {
			this.securityProvider = securityProvider;

			// Null data sends an empty data parameter, as the WAITING_DATA polls do. The provider
			// is kept so those polls can use it.
			String dataS = data == null ? "" : encodeToString(securityProvider.encrypt(data));

			List<NameValuePair> params1 = new ArrayList<NameValuePair>();

			params1.add(new BasicNameValuePair("requestType", tag));
			params1.add(new BasicNameValuePair("data", dataS));

			if (!url.endsWith("?")) {
				url += "?";
			}

			String params = URLEncodedUtils.format(params1, "UTF-8");

			URI handshakeUri = new URI(url + params);

			signal.signal();

			HttpGet handshake = new HttpGet(handshakeUri);

			HttpResponse response = httpClient.execute(handshake);

			StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() >= 300) {
				handshake.abort();
				throw new IOException("HTTPS GET connection to " + handshakeUri + " was " + statusLine.getStatusCode() + ". Cannot carry on with the next one");
			}

			awaitingResponse = true;

			InputStreamReader isr = new InputStreamReader(response.getEntity().getContent(), "utf-8");
			BufferedReader reader = new BufferedReader(isr);

			String result = reader.readLine();
			reader.close();

			signal.await();

			messageQueue.enqueue(result);

			if (CodeloginLogger.isEnabled()) {
				// The request type only: the data may carry what the user typed
				logExchange(response, tag, 0, result, statusLine.getStatusCode());
			}
		}
		catch (SocketTimeoutException e) {
			connectTimeout = (int) (connectTimeout * ApiConstants.timeoutIncreaseFactor);
			receiveTimeout = (int) (receiveTimeout * ApiConstants.timeoutIncreaseFactor);

			throw new UnexpectedMessageException("Error sending data, with content '" + data + "'. Reason: " + e.getMessage() + ". Stacktrace: "
			    + CodeloginUtils.stackTraceToString(e));
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error sending data, with content '" + data + "'. Reason: " + e.getMessage() + ". Stacktrace: "
			    + CodeloginUtils.stackTraceToString(e));
		}
	}

	/**
	 * Sends a string encoded in UTF-8, encrypted with the given security
	 * provider.
	 * 
	 * @throws UnexpectedMessageException
	 *             exception
	 */
	@Override
	public final void send(String data, ISecurityProvider securityProvider) throws UnexpectedMessageException {
		try {
			send(data.getBytes("UTF-8"), securityProvider);
		}
		catch (IOException e) {
			throw new UnexpectedMessageException("Error sending data, with content '" + data + "'. Reason: " + e.getMessage());
		}
	}

	/**
	 * Receives a byte array
	 * 
	 * @return data array received
	 * @throws UnexpectedMessageException
	 *             exception
	 * @throws SocketTimeoutException
	 * @throws InterruptedException
	 */
	public final byte[] receive() throws UnexpectedMessageException, SocketTimeoutException, InterruptedException {
		try {
			return receiveData();
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error receiving data. Reason: " + e.getMessage() + ". Stacktrace: " + CodeloginUtils.stackTraceToString(e));
		}
	}

	/**
	 * Receives a string
	 * 
	 * @return String with received string
	 * @throws UnexpectedMessageException
	 *             exception
	 * @throws SocketTimeoutException
	 * @throws InterruptedException
	 */
	@Override
	public final String receiveAsString() throws UnexpectedMessageException, SocketTimeoutException, InterruptedException {
		try {
			// A null from receive(), returned for unrecognised replies, fails here and is reported
			// as UnexpectedMessageException.
			String result = new String(receive(), "UTF-8");

			CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - receiveAsString: Data received decoded '" + result + "'");

			return result;
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error receiving data. Reason: " + e.getMessage());
		}
	}

	/**
	 * Receives an encrypted byte array. The security provider module, including
	 * the encryption mechanism must be provided.
	 * 
	 * @param securityProvider
	 * @return data received
	 * @throws UnexpectedMessageException
	 *             exception
	 * @throws SocketTimeoutException
	 * @throws InterruptedException
	 */
	public final byte[] receive(ISecurityProvider securityProvider) throws UnexpectedMessageException, SocketTimeoutException, InterruptedException {
		try {
			this.securityProvider = securityProvider;

			byte[] encodedData = receiveData();

			byte[] dataB = securityProvider.decrypt(encodedData);

			return dataB;
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error receiving data. Reason: " + e.getMessage() + ". Stacktrace: " + CodeloginUtils.stackTraceToString(e));
		}
	}

	/**
	 * Receives an encrypted string. The security provider module, including the
	 * decryption mechanism must be provided.
	 * 
	 * @param securityProvider
	 * @return data received
	 * @throws UnexpectedMessageException
	 *             exception
	 * @throws SocketTimeoutException
	 * @throws InterruptedException
	 */
	@Override
	public final String receiveAsString(ISecurityProvider securityProvider) throws UnexpectedMessageException, SocketTimeoutException, InterruptedException {
		try {
			byte[] dataB = receive(securityProvider);

			String data = dataB == null ? null : new String(dataB, "UTF-8");

			if (data != null) {
				CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - receiveAsString: Data received already decrypted '" + data + "'");
			}

			return data;
		}
		catch (Exception e) {
			throw new UnexpectedMessageException("Error receiving data. Reason: " + e.getMessage());
		}

	}

	/**
	 * Close connection
	 * 
	 * @throws IOException
	 */
	@Override
	public final void close() throws IOException {
		try {
			// The closed flag makes repeated calls do nothing. If shutdown throws, the flag stays
			// false.
			if (!closed) {
				httpClient.getConnectionManager().shutdown();
				closed = true;
			}
		}
		catch (Exception e) {
			throw new IOException("Error closing connector. Reason: " + e.getMessage() + ". Stacktrace: " + CodeloginUtils.stackTraceToString(e));
		}
	}

	public static String getMaxAndMinResponseTime() {
		return "Max " + HTTPSecureConnector.maxResponseTime + " Min " + HTTPSecureConnector.minResponseTime;
	}

	private static String encodeToString(byte[] data) {
		char[] encodedB = Base64.encode(data, data.length);
		String encoded = new String(encodedB);
		return encoded;
	}

	private byte[] receiveData() throws InterruptedException, SocketTimeoutException, UnexpectedMessageException {
		// Poll the server until it answers something other than WAITING_DATA
		String result;

		boolean again = false;

		do {
			// Request pending data, then pause before the next request
			if (!awaitingResponse) {
				// While the reply is WAITING_DATA, every pass sends a new poll 200 ms after the
				// last.
				sendRequest(null, "WAITING_DATA", securityProvider);

				Thread.sleep(200);
				awaitingResponse = false;
			}

			// The poll's reply was queued synchronously by sendRequest, so null here means an
			// empty reply line or an empty queue when the timeout ended.
			result = (String) messageQueue.dequeue(receiveTimeout);
			// The queued reply is taken, so a WAITING_DATA one is followed by a poll
			awaitingResponse = false;

			if (result == null) {
				throw new SocketTimeoutException("Timeout waiting for the remote server");
			}

			again = result.startsWith("WAITING_DATA");

		} while (again);

		byte[] data = null;

		if (result.startsWith("data=")) {
			data = decodeDataPayload(result);

			// After BLK_RSP no poll is sent. The next message must already be queued or arrive
			// within receiveTimeout. It is decoded as a "data=" payload whatever its prefix.
			if (new String(data).equalsIgnoreCase("BLK_RSP")) {
				// BLK_RSP marker: the data comes in the next queued message
				result = (String) messageQueue.dequeue(receiveTimeout);

				if (result == null) {
					throw new SocketTimeoutException("Timeout waiting for the client");
				}

				data = decodeDataPayload(result);

			}

			awaitingResponse = false;
		}
		else if (result.startsWith("DATA|")) {
			// Exactly "DATA|payload" is accepted. Because split drops a trailing empty field,
			// "DATA|" gives 1 field and is rejected.
			String[] subData = result.split("\\|");

			if (subData.length != 2) {
				throw new UnexpectedMessageException("Unexpected data received " + result);
			}

			String dataS = subData[1];

			awaitingResponse = false;

			data = Base64.decode(dataS);

		}
		else if (result.startsWith("INVALIDATE_SESSION")) {
			// A remote session end is reported as a timeout.
			throw new SocketTimeoutException("Session closed from remote server");
		}
		else if (result.startsWith("INVALIDATE_SESSION")) {
			throw new UnexpectedMessageException("Session invalidated remotely");
		}
		else if (result.startsWith("ERROR")) {
			throw new UnexpectedMessageException("Unexpected error in remote server. Reason: " + result);
		}
		else {
			// Unrecognised replies give null data rather than an error.
			awaitingResponse = false;

			data = null;
		}

		return data;
	}

	private static byte[] decodeDataPayload(String result) throws UnexpectedMessageException {
		// skip the "data=" prefix
		String dataS = result.substring(5);

		byte[] data = Base64.decode(dataS);

		return data;
	}

	private static void logExchange(HttpResponse response, String data, long duration, String result, int statusCode) {
		// Only to log the session identifier in case cookies are being used
		String jsession = null;
		boolean logged = false;

		Header[] headers = response.getAllHeaders();

		// With no headers, only the received line is logged. Only the first header that mentions
		// JSESSIONID is used.
		if ((headers != null) && (headers.length > 0)) {
			for (int i = 0; ((i < headers.length) && (!logged)); i++) {
				Header head = headers[i];

				if (head.getValue().contains("JSESSIONID")) {
					// 11 is the length of "JSESSIONID=". For example, "JSESSIONID=abc; Path=/"
					// yields "abc", and the end of the value is used when no ";" follows.
					int posSession = head.getValue().indexOf("JSESSIONID=") + 11;
					int posEnd = head.getValue().indexOf(";", posSession);
					if (posEnd < 0) {
						posEnd = head.getValue().length();
					}
					jsession = head.getValue().substring(posSession, posEnd);
					logged = true;
				}
			}

			if ((jsession == null) || (jsession.equals(""))) {
				CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - send:" + " [JSESSIONID = Not available] Code: " + statusCode + " Sent data '" + data + "' in "
				    + duration + " ms");
			}
			else {
				CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - send:" + " [JSESSIONID = " + jsession + "] Code: " + statusCode + " Sent data '" + data + "' in " + duration
				    + " ms");
			}
		}

		if ((jsession == null) || (jsession.equals(""))) {
			CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - send:" + " [JSESSIONID = Not available] Code: " + statusCode + " Received '" + result + "'");
		}
		else {
			CodeloginLogger.d("CodeloginAPI", "HTTPSecureConnector - send:" + " [JSESSIONID = " + jsession + "] Code: " + statusCode + " Received '" + result + "'");
		}
	}

	/**
	 * A one-shot boolean, not a counter: two signal() calls before one await() count once.
	 */
	final class Signal {

		private boolean signaled = false;

		public final synchronized void signal() {

			signaled = true;
			notify();
		}

		public final synchronized void await() throws InterruptedException {
			// Loops so a wakeup without a signal waits again. The flag is cleared so each signal
			// releases one await.
			while (!signaled) {
				wait();
			}
			signaled = false;
		}
	}

}
