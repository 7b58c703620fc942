/*
 * Combines a channel binding with a stored secret through the native provider. A 159-bit random r
 * goes through powNumber with PP. A hash is taken over the binding followed by both powNumber
 * parts. The values are escalar of hash plus r with the secret's parts.
 */
package com.valrabex.codelogin.api;

import com.valrabex.codelogin.ibenative.IBESecurityProvider;

import java.io.UnsupportedEncodingException;

final class SignedValue
{
	private String hash;
	
	private String[] values;
	
	protected SignedValue(String channelBinding, SecretInfo secret)
	{
		try
		{
			IBESecurityProvider provider = IBESecurityProvider.getInstance(new IBEPrivateObject());
			
			String rAux = provider.random(159);
			String[] pAux = provider.powNumber(IBESecurityProvider.PP(), rAux);
			
			// The hash input is the binding followed by the first and then the second powNumber
			// part; any other order gives a different hash.
			hash = hashString(channelBinding.concat(pAux[0]).concat(pAux[1]));
			
			values = provider.escalar(provider.addNumbers(hash, rAux), secret.getParts());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same derivation as BigNumberValue's hashing constructor; returns null on any failure.
	 */
	private static String hashString(String message)
	{
	    String code = null;

	    try
	    {
	    	String sha1Message = CodeloginUtils.bytesToHex(CodeloginUtils.digest("SHA1", message.getBytes("UTF-8")));
	    	
	        code = IBESecurityProvider.getInstance(new IBEPrivateObject()).mostSignificantBits(159, sha1Message);
	    }
	    catch (UnsupportedEncodingException e)
	    {

	    }
	    
	    catch(Exception e)
	    {

	    }

	    return code;
	}
	
	public final String toString()
	{
		// Formats as hash#v0#v1#, ending with a separator.
		return hash.concat("#").concat(values[0]).concat("#").concat(values[1]).concat("#");
	}
}
