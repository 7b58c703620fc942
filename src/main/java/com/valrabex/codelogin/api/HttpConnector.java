/*
 * Declares the transport the server channels run over. It connects either by host and port or by
 * URI, and sends and receives text messages, each with or without an ISecurityProvider, until
 * close.
 */
package com.valrabex.codelogin.api;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.AlreadyConnectedException;

interface HttpConnector
{
	public abstract void connect(String ip, int port) throws AlreadyConnectedException, UnknownHostException, IOException;

	public abstract void connect(URI uri) throws AlreadyConnectedException, UnknownHostException, IOException;

	public abstract void close() throws IOException;

	public abstract void send(String message, ISecurityProvider encoder) throws UnexpectedMessageException;

	public abstract void send(String message) throws UnexpectedMessageException;

	/**
	 * Receiving can time out or be interrupted, and either direction can reject a message with
	 * UnexpectedMessageException, as the throws clauses declare.
	 */
	public abstract String receiveAsString(ISecurityProvider decoder) throws UnexpectedMessageException, SocketTimeoutException, InterruptedException;

	public abstract String receiveAsString() throws UnexpectedMessageException, SocketTimeoutException, InterruptedException;
}
