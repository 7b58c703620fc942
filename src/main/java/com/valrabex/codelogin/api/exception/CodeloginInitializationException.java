package com.valrabex.codelogin.api.exception;

/**
 * Exception that conyains initialization errors in codelogin.
 * 
 */
public class CodeloginInitializationException extends CodeloginException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 7886944097116014446L;

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginInitializationException(String detailedMessage) {
		// The message is kept unchanged and returned by getMessage().
		super(detailedMessage);
	}

}
