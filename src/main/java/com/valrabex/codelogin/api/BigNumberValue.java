/*
 * Wraps a number stored as a string. The number is either derived from text by hashing it or taken
 * exactly as given. getValue and toString both return it unchanged.
 */
package com.valrabex.codelogin.api;

import com.valrabex.codelogin.ibenative.IBESecurityProvider;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

final class BigNumberValue implements Serializable
{	
	private static final long serialVersionUID = -4862048271029194806L;

	private String value;
	
	protected BigNumberValue(String toParse)
	{
		try
		{		
			// The UTF-8 bytes are SHA1-hashed to hex, and the hex goes to the native provider's
			// mostSignificantBits with 159. Any exception leaves value null, so getValue can
			// return null.
			String sha1Message = CodeloginUtils.bytesToHex(CodeloginUtils.digest("SHA1", toParse.getBytes("UTF-8")));
			value = IBESecurityProvider.getInstance(new IBEPrivateObject()).mostSignificantBits(159, sha1Message);
		}
		catch (UnsupportedEncodingException e)
		{
			value = null;
		}
		catch (Exception e)
		{
			value = null;
		}
	}
	
	/**
	 * The byte argument is never read; it only tells this constructor apart from the hashing one.
	 */
	protected BigNumberValue(String valueInformation, byte dummy)
	{
		value = valueInformation;
	}
	
	protected final String getValue()
	{
		return value;
	}
	
	public final String toString()
	{
		return value;
	}
}
