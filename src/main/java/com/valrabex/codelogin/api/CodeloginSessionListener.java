package com.valrabex.codelogin.api;

import com.valrabex.codelogin.api.exception.CodeloginException;

/**
 * Interface to notify the user of the exceptions or changes produced while the exchange of forms
 *
 */
public interface CodeloginSessionListener {

	/**
	 * Method to notify the listener there is a new form to send to the user
	 * 
	 * @param form the new form
	 */
	public void onNewForm(CodeloginForm form);

	/**
	 * <p>
	 * Method to notify the listener that the form has to be cleared.
	 * </p>
	 */
	public void onClearForm();
	

	/**
	 *<p> Method to notify the listener that the form has to be closed.</p>
	 */
	public void onCloseForm();

	/**
	 * <p>
	 * Method to notify the listener that the user is not going to receive any other form.
	 * </p>
	 */
	public void onFinishedForms();

	/**
	 * <p>
	 * Method to notify the listener the session has been closed.
	 * </p>
	 * 
	 * @param action flag sent with the closing notification
	 */
	public void onCloseSession(boolean action);
	
	/**
	 * <p>Method to notify the listener of an exception produced.</p>
	 * 
	 * @param exception produced while running the protocol
	 */
	public void onException(CodeloginException exception);

}
