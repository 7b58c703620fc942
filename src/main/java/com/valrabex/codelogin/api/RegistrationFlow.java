/*
 * Runs one registration against the trusted server. identify is given the stored info, the scanned
 * code and the password. The returned identity yields an alias built from the server's entity name
 * and password policy, with an empty PasswordInfo.
 */
package com.valrabex.codelogin.api;

import com.valrabex.codelogin.api.CodeloginResult.Result;
import com.valrabex.codelogin.api.CodeloginResult.Step;

final class RegistrationFlow
{
	private CodeloginInfo storage;

	private TrustedServerChannel connector;

	private String identifier;

	private String secret;

	protected RegistrationFlow(CodeloginInfo desiredStorage, TrustedServerChannel desiredConnector, String code, String password)
	{
		connector = desiredConnector;
		storage = desiredStorage;
		
		identifier = code;
		secret = password;
	}

	protected final CodeloginResult execute() throws Exception
	{
		try
		{
			IdentityInfo tsIdentity = connector.identify(storage, identifier, secret);
			
			AliasInfo alias = new AliasInfo(tsIdentity.getEntityName(), tsIdentity.getPasswordPolicy(), new PasswordInfo());
						
			// PIN_TO_BE_ESTABLISHED means a PIN is still needed. SecretStore.register stores the
			// result only when it is OK.
			return tsIdentity.requiresPin() ?
						new CodeloginResult(Result.PIN_TO_BE_ESTABLISHED, Step.REGISTER, alias, tsIdentity) :
						new CodeloginResult(Result.OK, Step.REGISTER, alias, tsIdentity);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
