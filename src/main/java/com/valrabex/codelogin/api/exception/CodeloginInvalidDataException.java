package com.valrabex.codelogin.api.exception;

/**
 * Exception that conyains invalid data errors in codelogin.
 * 
 */
public class CodeloginInvalidDataException extends CodeloginException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 5697297869425898892L;

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param detailedMessage
	 *            The detail error message.
	 */
	public CodeloginInvalidDataException(String detailedMessage) {
		// The message is kept unchanged and returned by getMessage().
		super(detailedMessage);
	}
}
