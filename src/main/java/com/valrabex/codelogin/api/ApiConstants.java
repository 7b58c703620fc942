/*
 * Gathers the API's package-wide constants: separator tokens, connection timeouts, a timeout
 * increase factor and a secret update offset read from CodeloginCustomConfiguration when the class
 * initializes, plus the full list of storage keys. It also offers a string check and a build
 * revision lookup from a properties file on the class path.
 */
package com.valrabex.codelogin.api;

import java.io.InputStream;
import java.util.Properties;

/**
 * Static constants for the API
 * @see com.valrabex.codelogin.api
 */
abstract class ApiConstants {




	// Separation error tokens and messages
	protected static final String[] separators = {"@", "#", "$", "%", "&", "*", "-", "+"};
	
	// Update secret offset
	protected static final long secretUpdateOffset = CodeloginCustomConfiguration.SECRET_OFFSET_TIME_TO_UPDATE;
	
	// Timeouts for connections
	protected static final int connectTimeout = CodeloginCustomConfiguration.COMMUNICATION_TIMEOUT_CONNECTING;
	/**
	 * CodeloginUtils passes connectTimeout and receiveTimeout to both HTTP connector constructors.
	 */
	protected static final int receiveTimeout = CodeloginCustomConfiguration.COMMUNICATION_TIMEOUT_RECEIVING;

	protected static final int updateReceiveTimeout = CodeloginCustomConfiguration.COMMUNICATION_TIMEOUT_UPDATE_RECEIVING;
	protected static final float timeoutIncreaseFactor = CodeloginCustomConfiguration.COMMUNICATION_TIMEOUT_INCREASE_FACTOR;
	
	// Storage keys
	protected static final String[] allKeys = {StorageKeys.statusKey,
		                           StorageKeys.imeiKey,
		                           StorageKeys.tsUrlKey,
		                           StorageKeys.aliasesKey,
		                           StorageKeys.captureModeKey,
		                           StorageKeys.nfcKey,
		                           StorageKeys.urlLoginKey,
		                           StorageKeys.urlLogoutKey,
		                           StorageKeys.tsIdentityKey,
		                           StorageKeys.sp0Key,
		                           StorageKeys.sp1Key,
		                           StorageKeys.extendedVersionKey,
		                           StorageKeys.authUrlKey,
		                           StorageKeys.authIdentityKey,
		                           StorageKeys.authGetChallengeKey,
		                           StorageKeys.basicConfUrlKey};
	
	/**
	 * Holds only the identity prefix, which CodeloginDatabase uses to route keys into the
	 * identities_data table.
	 */
	protected static final String[] identityKeyPrefixes = {StorageKeys.identityKeyPrefix};		
	
	protected static final String[] identityKeyPrefixList = {StorageKeys.identityKeyPrefix};
	
    /**
     * Checks second last char of a string
     * @param t
     * @return
     */
    protected static boolean checkSecondLastChar(String t){
    	// Needs a string of at least two characters, or charAt throws; for example, "pass" has 's'
    	// at index 2 and yields true.
    	return t.charAt(t.length()-2)=='s';
    }

	/***
	 * This method returns the latest build revision
	 *
	 * @return The revision number
	 */
	public static String getSvnRevision() {

		String res = "-- UNKNOWN --";

		// The class loader searches the class path and returns null when the file is absent;
		// try-with-resources closes the stream.
		try (InputStream is = ApiConstants.class.getClassLoader().getResourceAsStream("svn.properties")) {
			if (is==null) {
				System.out.println("Error reading svn properties file.");
				// Thrown into the catch below, so a missing file yields the placeholder text.
				throw new Exception("Error reading svn properties file.");
			}
			Properties props = new Properties();
			props.load(is);
			// If the file lacks this key, getProperty returns null and so does the method.
			res = props.getProperty("svn.lastRevision");
		}
		catch (Exception e) {
			// Any read or parse failure replaces whatever was set with the placeholder.
			res = "-- UNKNOWN --";
		}

		return res;
	}
	

}
