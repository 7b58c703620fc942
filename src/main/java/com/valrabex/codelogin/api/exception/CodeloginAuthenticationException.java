package com.valrabex.codelogin.api.exception;

/**
 * Exception that internal or authentication errors in codelogin.
 * 
 */
public class CodeloginAuthenticationException extends CodeloginException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -255557136928824131L;

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginAuthenticationException(String detailedMessage) {
		// The message is kept unchanged and returned by getMessage().
		super(detailedMessage);
	}
	
}
