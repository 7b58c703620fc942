package com.valrabex.codelogin.api.exception;

/**
 * Custom Exception that repetitive errors in codelogin.
 */
public class CodeloginException extends Exception {

	/**
	 * Fixed serial version. Subclasses declare their own, so each can change without affecting the
	 * others.
	 */
	private static final long serialVersionUID = -5538954552090886392L;

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginException(String detailedMessage) {
		// Base for all codelogin exceptions, so callers can catch this one type.
		super(detailedMessage);
	}

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param cause
	 *            The exception cause.
	 */
	public CodeloginException(Throwable cause) {
		// With only a cause, the detail message becomes the cause's toString(), or null when the
		// cause is null.
		super(cause);
	}

}
