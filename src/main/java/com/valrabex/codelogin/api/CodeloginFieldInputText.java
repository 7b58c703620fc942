package com.valrabex.codelogin.api;

/**
 * This class represents a text input field in a Codelogin form. You can use it
 * to obtain an input from the user.<br>
 * In order to use this field, you have to create it via its constructor and add
 * it to the rendered form, obtaining the modified field later at result and
 * getting its value.
 * 
 */
public final class CodeloginFieldInputText extends CodeloginField {

	public enum InputTextDataType {
		ALPHANUMERIC, NUMERIC, PASSWORD, EMAIL, PHONE
	}

	private InputTextDataType dataType;
	private String value; // This is the value defined in the field
	private int minLength, maxLength;
	private String defaultValue;

	protected CodeloginFieldInputText(String formName, String fieldName,
			String message, InputTextDataType inputTextType, int minLength,
			int maxLength, String defaultValue) {

		this.formName = formName;
		this.name = fieldName;
		this.message = message;
		this.dataType = inputTextType;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.defaultValue = defaultValue;

	}

	/**
	 * This method returns the maximum input text length.
	 */
	public final int getMaxLength() {
		return this.maxLength;
	}

	/**
	 * This method returns the minimum input text length.
	 */
	public final int getMinLength() {
		return this.minLength;
	}

	/**
	 * This method returns the data type of the field.
	 */
	public final InputTextDataType getDataType() {
		return this.dataType;
	}

	/**
	 * This method returns the default value of the field.
	 */
	public final String getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * This method sets the value introduced by the user and tells whether it is
	 * valid for this field.
	 * 
	 * @param value
	 */
	public final boolean setValue(String value) {
		// we check the introduced value has been sent properly
		this.value = value;
		// Null is valid only for a field already marked for deletion.
		if (this.value == null) {
			// a field to be deleted may have no value
			return this.action == Action.DELETE_FIELD;
		}
		// The length bounds are inclusive. With min 4 and max 8, "abc" fails and "abcd" passes. An
		// empty value marked for deletion still fails when minLength is above 0.
		if (("".equals(this.value) && this.action != Action.DELETE_FIELD)
				|| this.value.length() < this.minLength
				|| this.value.length() > this.maxLength) {
			// The value stays stored even when it is rejected.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * This method simply return the value set previously by a user of
	 * Codelogin.
	 */
	public final String getValue() {
		return this.value;
	}

}
