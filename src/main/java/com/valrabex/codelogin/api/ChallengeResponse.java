/*
 * Builds a response to a challenge number through the native IBE provider. A 159-bit random r is
 * passed to powNumber with PP. The commitment is escalar of the challenge with P, added to sP,
 * then put through escalar with r.
 */
package com.valrabex.codelogin.api;

import com.valrabex.codelogin.ibenative.IBESecurityProvider;

final class ChallengeResponse
{
	private String[] powNumbers;

	private String[] commitment;

	private String random;	
	
	protected ChallengeResponse(BigNumberValue challenge)
	{
		try
		{
			IBESecurityProvider provider = IBESecurityProvider.getInstance(new IBEPrivateObject());
			
			random = provider.random(159);
			
			powNumbers = provider.powNumber(IBESecurityProvider.PP(), random);
			
			String[] pAux = provider.escalar(challenge.getValue(), IBESecurityProvider.P());
			
			pAux = provider.addPoints(IBESecurityProvider.sP(), pAux);

			commitment = provider.escalar(random, pAux);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected final String[] getCommitment()
	{
		return commitment;
	}

	protected final String[] getPowNumbers()
	{
		return powNumbers;
	}	
}
