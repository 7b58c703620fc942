package com.manateeworks;

/**
 * Stand-in for the Manatee Works barcode parser library, which no package registry serves. It
 * holds only the call the app makes, and reports that it is this stand-in.
 */
public final class MWParser {

	private MWParser() {
	}

	public static String MWPgetLibVersion() {
		return "stand-in";
	}
}
