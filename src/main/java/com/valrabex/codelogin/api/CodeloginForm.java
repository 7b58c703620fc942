package com.valrabex.codelogin.api;

import java.util.ArrayList;

/**
 * This class represents a form with custom fields to be rendered to a user of
 * Codelogin so he can fill the fields.
 * 
 */
public final class CodeloginForm {

	private String formName, title;
	/**
	 * The list keeps insertion order and accepts null and duplicate fields.
	 */
	private ArrayList<CodeloginField> fields;

	public CodeloginForm(String nameForm, String titleForm) {
		this.formName = nameForm;
		this.title = titleForm;
		this.fields = new ArrayList<CodeloginField>();
	}

	/**
	 * This method returns the title of the Codelogin form.
	 */
	public final String getTitle() {
		return this.title;
	}

	/**
	 * This method returns the name of the Codelogin form.
	 */
	public final String getFormName() {
		return this.formName;
	}

	/**
	 * This method returns all the CodeloginFields already inserted in a
	 * CodeloginForm.
	 */
	public final ArrayList<CodeloginField> getFields() {
		// This returns the live list, so a caller's changes alter the form.
		return this.fields;
	}

	/**
	 * This method inserts a CodeloginField derived object into the form.
	 * 
	 * @param newField
	 */
	public final void addNewField(CodeloginField newField) {
		this.fields.add(newField);
	}

}
