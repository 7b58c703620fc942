package com.valrabex.codelogin.api;

import com.valrabex.codelogin.api.exception.CodeloginInvalidDataException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>Class used to handle the scanned registration code information when the user applied a QR Code or SIC format.</p>
 *
 */
public final class CodeloginScannedCode {
	
	/**
	 * Recognized formats for codes
	 */
	public enum Code {
		QR_CODE, SMART_IMAGE_CODE
	}
	
	/**
	 * Recognized types for data
	 */
	public enum Type implements Iterable<String> {
		REGISTRATION_TYPE_1, REGISTRATION_TYPE_2, REGISTRATION_TYPE_3, REGISTRATION_TYPE_4, AUTHENTICATION_TYPE_1, AUTHENTICATION_TYPE_2;

		@Override
        public final Iterator<String> iterator() {

	        return null;
        }		
	}
	
	// Parsed fields
	private Code format;
	private Set<Type> types;
	private String pin;
	private String trustedServerUrl;
	private String trustedServerData;
	private String trustedServerIdentity;
	private String ott;
	private String sp0;
	private String sp1;
	
	private String ip;
	
	/**
	 * Configuration URL of the 2 and 3 field codes (REGISTRATION_TYPE_1 and REGISTRATION_TYPE_2)
	 */
	private String configurationUrl;
	
	// For 2 field codes
	private String secureServerUrl;	
	private String secureServerIdentity;

	/**
	 * False only for the short AUTHENTICATION_TYPE_1 path.
	 */
	private boolean extendedFormat;

	/**
	 * Field counts accepted by the constructor. pairFieldCount and altPairFieldCount are both 2.
	 */
	private static int minEncodedLength = 16;
	private static int pairFieldCount = 2;
	private static int tripleFieldCount = 3;
	private static int septFieldCount = 7;
	private static int sixFieldCount = 6;
	private static int altPairFieldCount = 2;
	
	/**
	 * 	<p>Method to create a scanned code (QR or image).</p>
		<p>Codes of up to 16 characters are <b>AUTHENTICATION_TYPE_1</b> codes: 8 hex characters with the 4 bytes of
		the IP followed by 8 characters of ott. Longer codes have their fields separated by '|':</p>
		<ul>
			<li>2 fields, <b>REGISTRATION_TYPE_1</b> and <b>AUTHENTICATION_TYPE_2</b>: &lt; <i>configuration_url</i> &gt; &lt; <i>ott</i> &gt;. The configuration url
			is also taken as secure server url, and its host as secure server identity.</li>
			<li>3 fields, <b>REGISTRATION_TYPE_2</b>: &lt; <i>configuration_url</i> &gt; &lt; <i>pin</i> &gt; &lt; <i>ott</i> &gt;</li>
			<li>7 fields, <b>REGISTRATION_TYPE_3</b>: &lt; <i>pin</i> &gt; &lt; <i>trusted_server_url</i> &gt; &lt; <i>trusted_server_data</i> &gt;
			&lt; <i>trusted_server_identity</i> &gt; &lt; <i>ott</i> &gt; &lt; <i>sp0</i> &gt; &lt; <i>sp1</i> &gt;</li>
			<li>6 fields, <b>REGISTRATION_TYPE_4</b>: the fields of REGISTRATION_TYPE_3 without the pin</li>
		</ul> 
	 * 
	 * @param format format of the code
	 * @param decodedData the code's data
	 * @throws CodeloginInvalidDataException if the decoded data has not the required information
	 */
	public CodeloginScannedCode(Code format, String decodedData) throws CodeloginInvalidDataException {
		
		this.types = new HashSet<Type>();
		
		int pos = 0;
		try {
			this.format = format;
			
			// Codes of 16 characters or fewer take the short path below. Fewer than 16 characters
			// make the substring calls throw, and the catch at the end reports that as invalid
			// data.
			if (decodedData.length() > minEncodedLength) {
			
				// String.split drops trailing empty fields, so "a|b|" counts as 2 fields. Empty
				// fields between separators stay as empty strings.
				String[] subData = decodedData.split("\\|");

				// Only 2, 3, 6 or 7 fields are accepted. Any other count is rejected before any
				// field is read.
				if ((subData.length != CodeloginScannedCode.sixFieldCount) && (subData.length != septFieldCount) && (subData.length != tripleFieldCount)
				    && (subData.length != pairFieldCount) && (subData.length != altPairFieldCount)) {
					
					throw new CodeloginInvalidDataException("Not enough fields in QR registration code. NumFields=" + subData.length + "Expected:" + CodeloginScannedCode.sixFieldCount
					    + " or " + septFieldCount + " or " + tripleFieldCount + " or " + pairFieldCount + " or " + altPairFieldCount);
				}
				
				// Both counts are 2, so this branch takes exactly the two-field codes.
				if ((subData.length == pairFieldCount) && (subData.length == altPairFieldCount)) {
					this.types.add(Type.REGISTRATION_TYPE_1);
					this.types.add(Type.AUTHENTICATION_TYPE_2);
					
					configurationUrl = subData[pos++];
					ott = subData[pos++];				
					// The secure server url is the first field, the same value as
					// configurationUrl.
					this.secureServerUrl = subData[pos-2];
					this.ott = subData[pos-1];
					// A first field that is not a valid URL throws MalformedURLException here, and
					// the code is rejected through the catch below.
					this.secureServerIdentity = (new URL(this.secureServerUrl)).getHost();
					this.extendedFormat = true;
					
					CodeloginScannedCode.requireNonNull(secureServerUrl, ott, secureServerIdentity,
					    extendedFormat);
				}
				else if (subData.length == tripleFieldCount) {
					this.types.add(Type.REGISTRATION_TYPE_2);
					
					configurationUrl = subData[pos++];
					pin = subData[pos++];				
					ott = subData[pos++];
					this.extendedFormat = true;
					CodeloginScannedCode.requireNonNull(configurationUrl, pin, ott);
				}
				else {
					// In seven-field codes the pin comes first, so pos is 1 when the shared block
					// below starts. Six-field codes start that block at 0.
					if (subData.length == septFieldCount) {
						pin = subData[pos++];
						this.types.add(Type.REGISTRATION_TYPE_3);
						CodeloginScannedCode.requireNonNull(pin);
					}
					else if (subData.length == CodeloginScannedCode.sixFieldCount) {
						this.types.add(Type.REGISTRATION_TYPE_4);
					}
					// These six reads rely on pos plus 6 fitting the array, which the field counts
					// accepted above guarantee.
					trustedServerUrl = subData[pos++];
					trustedServerData = subData[pos++];
					trustedServerIdentity = subData[pos++];
					ott = subData[pos++];				
					sp0 = subData[pos++];
					sp1 = subData[pos++];
					
					CodeloginScannedCode.requireNonNull(trustedServerUrl, trustedServerData, trustedServerIdentity, ott,
					    sp0, sp1);
					
					this.extendedFormat = true;
				}
			}
			else {
				this.types.add(Type.AUTHENTICATION_TYPE_1);
				this.extendedFormat = false;
				// 8 hex characters of IP (4 bytes) followed by 8 characters of ott
				String codedIP = decodedData.substring(0, 8);
				ott = decodedData.substring(8, 16);
				byte[] ipData = CodeloginUtils.hexToBytes(codedIP);
			
				// Built from the 4 decoded bytes as dotted decimal. Only the last byte gets no
				// trailing dot.
				ip = new String();
				
				for (int i = 0; i < ipData.length; i++) {
					if (i < 3) {
						ip += Integer.valueOf((ipData[i] + 256) % 256).toString() + ".";
					}
					else {
						ip += Integer.valueOf((ipData[i] + 256) % 256).toString();
					}
				}
			}		
		}
		catch (Exception e) {
			// Every failure, including a null decodedData, an index out of range or a malformed
			// URL, leaves here as CodeloginInvalidDataException.
			throw new CodeloginInvalidDataException("Cannot parse the code. Reason: " + e.getMessage());		    
		}
    }
	

	/**
     * @return the format of the code
     */
    public final Code getFormat() {
    
    	return format;
    }


    /**
     * <p>
     * Returns the types of data scanned from the code. The formats of each type are described in the constructor.
     * </p>
     * 
     * @return the types of the data scanned. A 2 field code has both REGISTRATION_TYPE_1 and AUTHENTICATION_TYPE_2.
     */
	public final Set<Type> getType() {
		return types;
	}
	
	

    /**
     * <p>
     * Returns the PIN scanned from the code (REGISTRATION_TYPE_2 and REGISTRATION_TYPE_3).
     * </p>
     * 
     * @return the value of the field PIN.
     */
    protected final String getPIN() {
    
    	return pin;
    }

	/**
	 * @return the dotted IP of an AUTHENTICATION_TYPE_1 code
	 */
	protected final String getIP() {
		return ip;
	}

	/**
	 * <p>
	 * Returns the trusted server url scanned from the code (REGISTRATION_TYPE_3 and REGISTRATION_TYPE_4).
	 * </p>
	 * 
	 * @return the trusted server's URL, or null if it is not a valid URL
	 */
	public final URL getTrustedServerURL() {
	    URL url = null;
	    try {
	    // A null trustedServerUrl, which happens for codes without that field, also ends in
	    // MalformedURLException, so those codes give null too.
	    url = new URL(trustedServerUrl);
	    } catch(MalformedURLException e)
	    {
			
	    }
	    return url;
	}
	
	/**
	 * <p>
	 * Returns the trusted server identity scanned from the code (REGISTRATION_TYPE_3 and REGISTRATION_TYPE_4).
	 * </p>
	 * 
	 * @return the value of the field trustedServerIdentity.
	 */
	protected final String getTrustedServerIdentity() {
		
		return trustedServerIdentity;
	}
	
	/**
	 * <p>
	 * Returns the ott scanned from the code.
	 * </p>
	 * 
	 * @return the value of the field ott.
	 */
	protected final String getOTT() {
		
		return ott;
	}
	
	/**
	 * <p>
	 * Returns the challenge scanned from the code, which is the ott.
	 * </p>
	 * 
	 * @return the value of the field ott.
	 */
	protected final String getChallenge() {
		
		// Same value as getOTT().
		return ott;
	}
	
	/**
	 * <p>
	 * Returns the sp0 scanned from the code (REGISTRATION_TYPE_3 and REGISTRATION_TYPE_4).
	 * </p>
	 * 
	 * @return the value of the field sp0.
	 */
	protected final String getSp0() {
		
		return sp0;
	}
	
	/**
	 * <p>
	 * Returns the sp1 scanned from the code (REGISTRATION_TYPE_3 and REGISTRATION_TYPE_4).
	 * </p>
	 * 
	 * @return the value of the field sp1.
	 */
	protected final String getSp1() {
		
		return sp1;
	}
	
	/**
	 * <p>
	 * Returns the configuration url scanned from the code (REGISTRATION_TYPE_1 and REGISTRATION_TYPE_2).
	 * </p>
	 * 
	 * @return the value of the field configurationUrl.
	 */
	protected final String getConfigurationURL() {
		
		return configurationUrl;
	}



	/**
	 * Returns false only for the short AUTHENTICATION_TYPE_1 format.
	 *
	 * @return the extendedFormat
	 */
	protected final boolean isExtendedFormat() {
	
		return extendedFormat;
	}
	
	/**
	 * <p>
	 * Returns the URL of the secure server, which is only set by 2 field codes.
	 * </p>
	 * 
	 * @return the value of the field URL of the secure server
	 * @throws CodeloginInvalidDataException if an exception is given while creating an URL with the url read
	 */
	protected final URL getSecureServerURL() throws CodeloginInvalidDataException {

		try {
			// secureServerUrl is null unless the code had 2 fields, and then this throws.
			return new URL(secureServerUrl);
		} catch (Exception e) {
			throw new CodeloginInvalidDataException("Cannot create a URL from " + secureServerUrl + " . Reason: " + e.getMessage());
		}
	}


	/**
	 * Stops at the first null. The message does not say which parameter it was.
	 */
	private static void requireNonNull(Object... params) throws CodeloginInvalidDataException {
		for (Object object : params) {
			if (null == object) {
				throw new CodeloginInvalidDataException("There is a parameter that is null");
			}
		}
	}

	/**
	 * @return the secureServerIdentity
	 */
	protected final String getSecureServerIdentity() {
		return secureServerIdentity;
	}
}
