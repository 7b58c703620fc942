package com.valrabex.codelogin.api;

/**
 * Keys for the storage
 *
 */
abstract class StorageKeys {
	//Status inside the instance
	public static String statusKey = "STATUS";
	//Capture mode key
	public static String captureModeKey = "CAPTURE_MODE";
	//NFC-enabled key
	public static String nfcKey = "NFC";
	//IMEI key
	public static String imeiKey = "IMEI";
	//TS URL key
	public static String tsUrlKey = "TSURL";
	//Aliases key
	public static String aliasesKey = "ALIASES";
	//Prefix for identities associated to each alias
	public static String identityKeyPrefix = "ID_";
	//Login URL key
	public static String urlLoginKey = "URLLOGIN";
	//Logout URL key
	public static String urlLogoutKey = "URLLOGOUT";
	//TS identity public value
	public static String tsIdentityKey = "TSIDENTITY";
	//SP0 key
	public static String sp0Key = "SP0";
	//SP1 key
	public static String sp1Key = "SP1";
	//Extended version key
	public static String extendedVersionKey = "EXTENDEDVERSION";
	//Basic conf url key
	public static String basicConfUrlKey = "BASIC_CONF_URL";
        
        // Authentication keys
        public static String authUrlKey = "AUTH_URL";
        /**
         * None of these keys may start with the identity prefix, or CodeloginDatabase would store
         * them in the identities table.
         */
        public static String authIdentityKey = "AUTH_IDENTITY";
        public static String authGetChallengeKey = "AUTH_GET_CHALLENGE";

	/**
	 * Strings compared with the stored NFC setting.
	 */
	public static String trueValue = "true";
	public static String falseValue = "false";



}
