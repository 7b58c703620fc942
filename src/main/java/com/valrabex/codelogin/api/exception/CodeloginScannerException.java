package com.valrabex.codelogin.api.exception;

/**
 * Exception that conyains scanner errors in codelogin.
 * 
 */
public class CodeloginScannerException extends CodeloginException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -6284353769375348597L;
	
	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginScannerException(String detailedMessage) {
		// The message is kept unchanged and returned by getMessage().
		super(detailedMessage);
	}
	
	
}
