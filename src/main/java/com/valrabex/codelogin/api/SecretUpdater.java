/*
 * Works out the result of an update step for one alias. The alias's identity is read from the info
 * store and refreshed through the trusted server channel when the alias has expired. A missing
 * identity revokes the secret. A secret still valid under its policy asks for a PIN. Otherwise a
 * new alias becomes current.
 */
package com.valrabex.codelogin.api;

final class SecretUpdater {
	
	private AliasInfo alias;
	private CodeloginInfo codeloginInfo;
	private TrustedServerChannel resolver;

	protected SecretUpdater(SecretStore secretStore, CodeloginInfo codeloginInfo, TrustedServerChannel resolver, AliasInfo alias) {
		this.codeloginInfo = codeloginInfo;
		this.resolver = resolver;
		this.alias = alias;
	}
	
	protected final CodeloginResult update() throws Exception {
	    
		try {
			IdentityInfo oldIdentity = codeloginInfo.getIdentity(alias);
			if (alias.isExpired()) {
				// expired alias: refresh the identity through the trusted server
				oldIdentity = resolver.update(codeloginInfo, oldIdentity);	
			}
			
			CodeloginResult result = null;
			
			// A null identity, whether absent or returned null by the refresh, removes the alias;
			// if none remain, the shared store returns to status new.
			if (oldIdentity == null) {			    
				codeloginInfo.deleteAliasAndIdentity(alias);
				if (codeloginInfo.getAliases().size() == 0) {
					SecretStore.requireInstance().setStatus("new");
				}
				result = new CodeloginResult(CodeloginResult.Result.SECRET_REVOKED, CodeloginResult.Step.UPDATE, alias);      
			}
			else {
				oldIdentity.updatePasswordInfo(alias.getOldPassword());
				AliasInfo previousAlias = new AliasInfo("secretID", oldIdentity.getPasswordPolicy(), alias.getOldPassword());

				if (oldIdentity.isSecretValid(oldIdentity.getPasswordPolicy())) {
					// needsVerification is asked with the flag cleared; both branches then set it
					// true.
					alias.setVerified(false);
					if (!alias.needsVerification()) {
						result = new CodeloginResult(CodeloginResult.Result.PIN_TO_BE_ESTABLISHED, CodeloginResult.Step.UPDATE, previousAlias, oldIdentity);
					}
					else {
						result = new CodeloginResult(CodeloginResult.Result.PIN_TO_BE_CHANGED, CodeloginResult.Step.UPDATE, previousAlias, oldIdentity);
					}
					alias.setVerified(true);
				} 
				else {
					// The replacement alias is registered with the identity, and both become
					// current before OK.
					previousAlias.touch();

					codeloginInfo.addAlias(previousAlias, oldIdentity);
					codeloginInfo.setCurrentIdentity(oldIdentity);
					codeloginInfo.setCurrentAlias(previousAlias);
					
					result = new CodeloginResult(CodeloginResult.Result.OK, CodeloginResult.Step.UPDATE, previousAlias, oldIdentity);			    
				}
			}
			return result;
		}
		catch (Exception e) {
			// Any failure is rethrown as a plain Exception carrying the cause's text.
			throw new Exception ("Problem while updating. Reason: " + e);	
		}		
	}
}
