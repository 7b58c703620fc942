package com.valrabex.codelogin.api;

/**
 * A plain codelogin exception.
 *
 */
final class UnexpectedMessageException extends Exception {
	
	private static final long serialVersionUID = 6066900579239762568L;
	
	/**
	 * Carries no cause; the message, when given, is the only detail.
	 */
	protected UnexpectedMessageException() {
		super();
	}
	
	/**
	 * Constructs a codelogin exception from a given message
	 * @param message
	 */
	protected UnexpectedMessageException(String message) {
		super(message);
	}
	


}
