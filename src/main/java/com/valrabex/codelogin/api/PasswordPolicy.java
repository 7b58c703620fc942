/*
 * Holds a password policy decoded from an array of strings and checks passwords and password
 * records against it. The constructor fills the flags, minimum length, expiry and allowed list,
 * which isAllowed and meetsRequirements then read. isValidPassword uses a shared set of special
 * characters, rebuilt from ApiConstants.separators when the class loads and again on each
 * construction.
 */
package com.valrabex.codelogin.api;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;

final class PasswordPolicy implements Serializable {
	private static final long serialVersionUID = 2905465127602429203L;
	
	private static String separator = ";";
	private static HashSet<String> specialChars = null;
	
	private boolean enabled;
	private boolean requireCheck;
	private boolean restricted;
	private int minLength = 4;
	private Date expiry;
	private String[] allowedList;

	static {
		initSpecialChars();
	}
	
	/**
	 * Expects 5 or 6 items: flags where "1" means true, a decimal length, an expiry in epoch
	 * milliseconds, and an optional ';'-separated list. For example, {1,0,1,6,0,a;b} gives
	 * enabled, restricted, length 6 and allowed list [a, b].
	 */
	protected PasswordPolicy(String[] items) throws UnexpectedMessageException {
		if (items.length < 5 || items.length > 6)
			throw new UnexpectedMessageException("Invalid policy length");
		enabled = items[0].equals("1");
		requireCheck = items[1].equals("1");
		restricted = items[2].equals("1");
		minLength = Integer.parseInt(items[3]);
		expiry = new Date(Long.parseLong(items[4]));
		if (items.length == 5) allowedList = new String[0];
		else {
			allowedList = items[5].split("\\" + separator);			
		}
		initSpecialChars();
	}
	
	private static void initSpecialChars() {
		specialChars = new HashSet<String>();
		String[] separators = ApiConstants.separators;
		for (int i = 0; i < separators.length; i++) 
			specialChars.add(separators[i]);
	}

	protected final boolean isEnabled() { return enabled; }
	
	protected final int getMinLength() { return minLength; }
	
	protected final boolean isRequireCheck() { return requireCheck; }
	
	protected final Date getExpiry() { return expiry; }
	
	// When restricted, only targets in the allowed list pass, and only if nonSubst is set
	protected final boolean isAllowed(String targetCont, boolean nonSubst) {
		boolean ret = false;
		if (!restricted) ret = true;
		else {
			if (nonSubst) {
				boolean found = false;
				for (int i = 0; i < allowedList.length; i++) {
					if (allowedList[i].equals(targetCont)) {
						found = true;
						break;
					}
				}
				if (found) ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * When the policy is disabled every record passes; otherwise a record needs a password, at
	 * least minLength characters, and a completed check when requireCheck is set.
	 */
	protected final boolean meetsRequirements(PasswordInfo info) {
		boolean ret = true;
		if (enabled) {
			if (!(info.hasPassword() || !enabled)) ret = false;
			if (info.getLength() < minLength) ret = false;
			if (!(info.isChecked() || !requireCheck)) ret = false;
		}
		return ret;
	}
	
	/**
	 * Needs at least one digit, one letter and one character found in specialChars; other
	 * characters are ignored, so an empty string returns false. Set entries longer than one
	 * character can never match.
	 */
	protected static boolean isValidPassword(String pwd) {
		boolean content = false, alpha = false, num = false;
		for (int i = 0; i < pwd.length(); i++) {
			if (Character.isDigit(pwd.charAt(i))) {
				num = true;
				continue;
			}
			if (Character.isLetter(pwd.charAt(i))) {
				alpha = true;
				continue;
			}
			if (specialChars.contains(String.valueOf(pwd.charAt(i)))) {
				content = true;
				continue;
			}
		}
		return (num & alpha & content);
	}
	
}
