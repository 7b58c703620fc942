package com.valrabex.codelogin.api;

/**
 * Reads the version a server sends in its NEG_RSP.
 */
final class VersionParser {

	private VersionParser() {
	}

	/**
	 * True when the text is a version, dot-separated numbers such as "1.0.10".
	 */
	protected static boolean parse(String serverVersion) {
		return serverVersion != null && serverVersion.matches("\\d+(\\.\\d+)*");
	}
}
