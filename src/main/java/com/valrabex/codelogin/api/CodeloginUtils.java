package com.valrabex.codelogin.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

/**
 * Utility methods
 */
abstract class CodeloginUtils {
	/**
	 * One holder per message type; creating a holder again for the same type replaces the earlier
	 * one.
	 */
	private static HashMap<String, MessageQueue2<?>> resultHolders;

	/**
	 * Creates a connector
	 * @param channelType "SECURE_HTTP" or  "STANDARD_HTTP"
	 * @return
	 */
	protected static HttpConnector createConnector(String channelType) {
		// channelType must be non-null; any other value returns null.
		HttpConnector result = null;
		if (channelType.equals("SECURE_HTTP")) {
			result = new HTTPSecureConnector(
					ApiConstants.connectTimeout, 
					ApiConstants.receiveTimeout);
		}
		else if (channelType.equals("STANDARD_HTTP")) {
			result = new HTTPStandardConnector(ApiConstants.connectTimeout, 
					ApiConstants.receiveTimeout);
		}
		return result;
	}
	
	/**
	 * Creates a result holder for async calls
	 * @param messageType
	 * @return
	 */
	protected static MessageQueue2<?> createResultHolder(String messageType) {
		if (resultHolders == null) {
			resultHolders = new HashMap<String, MessageQueue2<?>>();
		}
		MessageQueue2<?> result = new MessageQueue2<Object>();
		resultHolders.put(messageType, result);
		return result;
	}
	
	/**
	 * Returns the device id reported by the TelephonyManager
	 * @param context
	 * @return
	 */
	protected static String getDeviceId(Context context){
			
		// TelephonyManager.getDeviceId needs the phone-state permission and can return null on
		// devices without telephony.
		return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
	
	/**
	 * 
	 * @param channelType
	 * @return
	 */
	protected static HttpConnector createConnectorAlt(String channelType) {
		// Builds the same connectors, with the same timeouts, as createConnector.
		HttpConnector result = null;
		if (channelType.equals("SECURE_HTTP")) {
			result = new HTTPSecureConnector(
					ApiConstants.connectTimeout, 
					ApiConstants.receiveTimeout);
		}
		else if (channelType.equals("STANDARD_HTTP")) {
			result = new HTTPStandardConnector(ApiConstants.connectTimeout, 
					ApiConstants.receiveTimeout);
		}
		return result;
	}
	
	protected static ISecurityProvider createCipher(String encodingType, byte[] cipherKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, UnsupportedEncodingException {
	
		ISecurityProvider encodeProvider = null;
		// Any other encoding type returns null.
		if ("AES/CBC/PKCS5Padding".equals(encodingType)) {
			encodeProvider = new AesCipher(cipherKey);
		}
		return encodeProvider;
	}
	
	protected static byte[] encodeWithAes(String encodingType, String plainText)
							throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] encryptedText = null;
		if ("AES/CBC/PKCS5Padding".equals(encodingType)) {
			encryptedText = AesCipher.sha256(plainText);
		}
		return encryptedText;
	}
	
	/**
	 * Hex representation to bytes
	 * @param hex
	 * @return
	 */
	protected static byte[] hexToBytes(String hex) {
		// hex must have an even length; with an odd length the last pair reads past the end and
		// throws. "0aff" gives {10, -1}.
		byte[] byteVector = new byte[hex.length()/2];
		StringBuffer conversion = new StringBuffer();
		int base16 = 16;
		for (int dIndex = 0; dIndex < hex.length(); dIndex+=2) {
			conversion.append(hex.charAt(dIndex)).append(hex.charAt(dIndex + 1));
			byteVector[dIndex/2] =(byte) ((Integer.parseInt(conversion.toString(), base16) + 256) % 256);
			conversion.delete(0, conversion.length());
		}
		return byteVector;
	}
	
	/**
	 * Bytes to Hex array representation
	 * @param messageDigest
	 * @return
	 */
	protected static String bytesToHex(byte[] messageDigest) {
		String result = "";
		for (int i = 0; i < messageDigest.length; i++) {
			// Maps a signed byte to 0..255, e.g. -1 to 255; single digits are zero-padded, so {-1,
			// 10} gives "ff0a".
			int hashElement = (messageDigest[i] + 256) % 256;
			String toHexElement = Integer.toHexString(hashElement);
			if (toHexElement.length() < 2) {
				result = result.concat("0");				
			}
			result = result.concat(toHexElement);
		}
		return result;
	}
	
	/**
	 * Create de hash of a byte array
	 * @param algorithm
	 * @param inputText
	 * @return
	 */
	protected static byte[] digest(String algorithm, byte[] inputText) {
		// An unknown algorithm returns null, which callers must handle.
		byte[] hash = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(inputText);
			hash = md.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		
		return hash;
	}
	
	/**
	 * Creates the prefix from the first three strings of an array
	 * @param tokens
	 * @param expectedLength
	 * @return
	 * @throws Exception
	 */
	protected static String hashPrefix(String[] tokens, int expectedLength) throws Exception {
		// tokens needs at least three entries; the result is the first 4 bytes of SHA-256 over
		// their UTF-8 concatenation, as 8 hex characters.
		byte[] pre = null;
		byte[] hashPre = null;
		try {
			pre = (tokens[0] + tokens[1] + tokens[2]).getBytes("UTF-8");
			hashPre = CodeloginUtils.digest("SHA-256", pre);
				
			byte[] hashPrefix = new byte[4];
			System.arraycopy(hashPre, 0, hashPrefix, 0, 4);
			return CodeloginUtils.bytesToHex(hashPrefix);
		
		} catch (UnsupportedEncodingException e) {
			throw new Exception(e.getMessage());
		}

	}
	
	/**
	 * Gets the stack trace to string.
	 *
	 * @param aThrowable
	 *            the a throwable
	 * @return the string with the stack trace.
	 */
	protected static String stackTraceToString(Throwable aThrowable) {

		//prepare the output
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        
		//Print the stack trace content to printWriter
        aThrowable.printStackTrace(printWriter);
        
        //Put printWriter content to a String
        return writer.toString();
	}
}
