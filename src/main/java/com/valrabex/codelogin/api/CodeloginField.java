package com.valrabex.codelogin.api;

/**
 * This abstract class represents a field in a Codelogin form. Use the
 * instantiable subclasses to create a field to fill.
 */
public abstract class CodeloginField {

	public enum Action {
		SEND_FIELD, DELETE_FIELD, NO_ACTION
	}

	protected String formName;
	protected String name;
	protected String message;
	/**
	 * New fields are sent unless a subclass or a caller changes this.
	 */
	protected Action action = Action.SEND_FIELD;

	/**
	 * Subclasses assign the protected fields directly.
	 */
	protected CodeloginField() {

	}

	/***
	 * This method returns the name of the field.
	 */
	public String getName() {
		return this.name;
	}

	/***
	 * This method returns the message defined to instruct the field or the text
	 * inside the field.
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * Marks the field to be sent.
	 */
	public void fieldToBeSent() {
		this.action = Action.SEND_FIELD;
	}

	/**
	 * Marks the field to be deleted.
	 */
	public void fieldToBeDeleted() {
		this.action = Action.DELETE_FIELD;
	}

	public Action getFieldAction() {
		return this.action;
	}

}
