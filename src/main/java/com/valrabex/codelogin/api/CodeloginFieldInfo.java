package com.valrabex.codelogin.api;

/**
 * This class represents a field showing only textual information to the
 * Codelogin user.
 * 
 */
public class CodeloginFieldInfo extends CodeloginField {

	/**
	 * Info fields start at NO_ACTION, and both overrides below keep them there. Such a field is
	 * never sent or deleted.
	 */
	protected CodeloginFieldInfo(String formName, String fieldName,
			String message) {

		this.formName = formName;
		this.name = fieldName;
		this.message = message;
		this.action = Action.NO_ACTION;
	}

	/***
	 * This method returns the text of the field.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}

	/**
	 * Info fields are never deleted; the action stays NO_ACTION.
	 */
	@Override
	public void fieldToBeDeleted() {
		this.action = Action.NO_ACTION;
	}

	/**
	 * Info fields are never sent; the action stays NO_ACTION.
	 */
	@Override
	public void fieldToBeSent() {
		this.action = Action.NO_ACTION;
	}

}
