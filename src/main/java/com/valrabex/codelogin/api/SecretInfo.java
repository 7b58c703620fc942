package com.valrabex.codelogin.api;

import java.io.Serializable;
import java.util.Date;

final class SecretInfo implements Serializable
{
	private static final long serialVersionUID = 5528877769872605955L;

	private String[] parts;

	private Date date;
	
	/**
	 * The array is kept by reference.
	 */
	protected SecretInfo(String[] importedParts)
	{
		parts = importedParts;
		date = new Date();
	}

	/**
	 * When the secret was issued: when it was received from the trusted server.
	 */
	protected final Date getDate()
	{
		return date;
	}
	
	protected final String[] getParts()
	{
		return parts;
	}
	
	/**
	 * Needs at least three parts; fewer throw, and extras are dropped. {"a","b","c"} gives
	 * "a#b#c#".
	 */
	public final String toString()
	{
		return parts[0] + "#" + parts[1] + "#" + parts[2] + "#";
	}
}
