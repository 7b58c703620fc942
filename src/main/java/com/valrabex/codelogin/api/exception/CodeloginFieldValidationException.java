package com.valrabex.codelogin.api.exception;

/**
 * Exception that field validation error in codelogin.
 * 
 */
public class CodeloginFieldValidationException extends CodeloginException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -4643795175469776899L;

	/**
	 * Custom codelogin exception constructor.
	 * 
	 * @param fieldError
	 *            The field with error.
	 */
	public CodeloginFieldValidationException(String fieldError) {
		// The failing field is carried as the exception message.
		super(fieldError);
	}

}
