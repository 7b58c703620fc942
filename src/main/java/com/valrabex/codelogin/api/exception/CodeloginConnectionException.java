package com.valrabex.codelogin.api.exception;

/**
 * Custom Exception that repetitive errors in connection internal errors in codelogin.
 * 
 */
public class CodeloginConnectionException extends CodeloginException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 6657562707342775491L;
	
	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginConnectionException(String detailedMessage) {
		// The message is kept unchanged and returned by getMessage().
		super(detailedMessage);
	}
}
