package com.valrabex.codelogin.api;

import java.io.Serializable;

/**
 * What is known of a PIN: whether one is set, its length and whether it passes
 * PasswordPolicy.isValidPassword. The PIN itself is not kept.
 */
final class PasswordInfo implements Serializable {
	private static final long serialVersionUID = 3170297536110415652L;

	private boolean password;
	private int length;
	private boolean checked;

	/**
	 * No PIN set.
	 */
	protected PasswordInfo() {
	}

	/**
	 * A null or empty PIN counts as no PIN.
	 */
	protected PasswordInfo(String pin) {
		password = pin != null && pin.length() > 0;
		length = pin == null ? 0 : pin.length();
		checked = password && PasswordPolicy.isValidPassword(pin);
	}

	protected final boolean hasPassword() {
		return password;
	}

	protected final int getLength() {
		return length;
	}

	protected final boolean isChecked() {
		return checked;
	}

	/**
	 * A set PIN locks the identity, so it must be entered again after a restart.
	 */
	protected final boolean needsChange() {
		return password;
	}
}
