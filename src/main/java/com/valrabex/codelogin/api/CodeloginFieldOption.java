package com.valrabex.codelogin.api;

/**
 * This class represents a field showing textual information with a set of
 * options the user can click.
 * 
 */
public final class CodeloginFieldOption extends CodeloginField {

	public enum OptionType {
		OK, OK_CANCEL, YES_NO, YES_NO_CANCEL
	}

	public enum OptionClicked {
		OK, CANCEL, YES, NO
	}

	private OptionType option;
	/**
	 * This stays null until the user clicks. It is not checked against the option type, so an OK
	 * field can receive YES.
	 */
	private OptionClicked optionClicked;

	/**
	 * The action keeps its SEND_FIELD default.
	 */
	protected CodeloginFieldOption(String formName, String fieldName,
			String message, OptionType optionsType) {

		this.formName = formName;
		this.name = fieldName;
		this.message = message;
		this.option = optionsType;
	}

	/**
	 * This method returns the type of option this field has been defined with.
	 */
	public final OptionType getOption() {
		return this.option;
	}

	/**
	 * This method sets the option clicked by the user.
	 */
	public final void setOptionClicked(OptionClicked optionClicked) {
		this.optionClicked = optionClicked;
	}

	/**
	 * This method returns the option clicked by the user.
	 */
	public final OptionClicked getOptionClicked() {
		return this.optionClicked;
	}
}
