package com.valrabex.codelogin.api;

/**
 * A plain codelogin exception.
 *
 */
final class CodeloginException2 extends Exception {
	
	private static final long serialVersionUID = 6066900579239762568L;
	
	/**
	 * Carries no cause; the message, when given, is the only detail.
	 */
	protected CodeloginException2() {
		super();
	}
	
	/**
	 * Constructs a codelogin exception from a given message
	 * @param message
	 */
	protected CodeloginException2(String message) {
		super(message);
	}
	


}
