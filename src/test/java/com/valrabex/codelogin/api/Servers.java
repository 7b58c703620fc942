package com.valrabex.codelogin.api;

import signin.SignInServer;

/**
 * The sign-in stand-in that the tests share: started once, on the ports the codes name.
 */
public final class Servers {

	private static SignInServer vts;

	private Servers() {
	}

	public static synchronized SignInServer vts() throws Exception {
		if (vts == null) {
			vts = new SignInServer();
			vts.start(80, 443, System.getProperty("vts.keyStore"), "changeit".toCharArray());
		}
		return vts;
	}

	/** A registration code of 7 fields, as SettingsActivity builds it */
	public static String sevenFields(String pin, String code) {
		return pin + "|" + SignInServer.TS_URL + "|" + SignInServer.TS_URL + "|" + SignInServer.IDENTITY + "|" + code + "|"
				+ SignInServer.SP0 + "|" + SignInServer.SP1;
	}
}
