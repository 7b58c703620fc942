package com.valrabex.codelogin.api.exception;

/**
 * Exception that conyains register errors in codelogin.
 * 
 */
public class CodeloginRegisterException extends CodeloginException {
	
	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 8134368748992689300L;

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginRegisterException(String detailedMessage) {
		// The message is kept unchanged and returned by getMessage().
		super(detailedMessage);
	}
	
}
