/*
 * Holds the process-wide state for registering, updating and authenticating aliases. A single
 * instance, built from an Android Context, derives a device-bound cipher provider, gives it to
 * SecureStorage and loads the ibenative library. Each network operation creates a new HTTP
 * connector wrapped in a TrustedServerChannel or SecureServerChannel, and keeps it in the
 * connector or channel field, replacing the previous one. Stored data lives in CodeloginInfo,
 * whose status string drives handleStatus and becomes initialized after a result is stored.
 * getInstance must succeed before requireInstance can be used, and clear drops the singleton so
 * the next getInstance rebuilds it.
 */
package com.valrabex.codelogin.api;

import android.content.Context;

import com.valrabex.codelogin.api.CodeloginResult.Result;
import com.valrabex.codelogin.api.CodeloginResult.Step;
import com.valrabex.codelogin.api.exception.CodeloginException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

final class SecretStore
{
	/**
	 * Filled lazily by getInstance and reset to null by clear.
	 */
	private static SecretStore instance = null;
	
	private Context context;

	private String keySeed;

	/**
	 * Device-bound provider given to every alias without a password; storeResult, handleStatus and
	 * updateIdentity register it on aliases.
	 */
	private ISecurityProvider cipherProvider;

	private CodeloginInfo codeloginInfo;

	/**
	 * Latest SecureServerChannel; requestChallenge and authenticate close it when they fail.
	 */
	private SecureServerChannel channel;

	/**
	 * Latest TrustedServerChannel; register, listAliasResults, runAliasRegistration and
	 * processTrustedChallenge each replace it.
	 */
	private TrustedServerChannel connector;

	private SecretStore(Context ctxt) throws Exception
	{
		try
		{
			context = ctxt;

			// The default key comes from a fixed prefix plus getDeviceId. Changing either one
			// gives a different provider.
			keySeed = "KEY_PREFIX_PLACEHOLDER" + CodeloginUtils.getDeviceId(context);
			// The seed goes through encodeWithAes, and the result builds an AES/CBC/PKCS5Padding
			// provider that is used both as SecureStorage's protected provider and for aliases
			// without a password.
			cipherProvider = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", keySeed));

			SecureStorage.getInstance(ctxt).setProtectedProvider(cipherProvider);	
			codeloginInfo = CodeloginInfo.getInstance(ctxt);
			// Writes back the status just read, so the stored status is rewritten unchanged on
			// creation.
			setStatus(codeloginInfo.getStatus());
		}
		catch (Exception e)
		{
			throw e;
		}

		try
		{
			// The library loads after the stored state is set up. A load failure, including
			// UnsatisfiedLinkError, becomes a plain Exception, so the constructor throws, instance
			// stays null and the next getInstance tries again.
			System.loadLibrary("ibenative");
			CodeloginLogger.d("CodeloginAPI", "Engine - constructor(): Loaded native library successfully");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			throw new Exception("Cannot load the native security library. Reason: " + e);
		}
	}

	/**
	 * ctxt is used only on first creation; later calls return the existing instance and ignore it.
	 */
	protected static SecretStore getInstance(Context ctxt) throws Exception
	{
		if (instance == null)
			instance = new SecretStore(ctxt);
		
		return instance;
	}

	/**
	 * Needs no Context, but throws if getInstance has not yet succeeded or clear has run since.
	 */
	protected static SecretStore requireInstance() throws Exception
	{
		if (instance == null)
			throw new Exception("Call the other method when getting the instance for the first time");
		
		return instance;
	}
	
	/**
	 * Advances from the stored status. authenticating falls back to initialized. new and
	 * not_initialized need nothing. initialized makes the named alias current, together with its
	 * identity when it needs no verification. Any other status throws.
	 */
	protected final void handleStatus(String alias) throws Exception
	{
		try
		{
			if (this.getStatus().equals("authenticating"))
			{
				this.setStatus("initialized");
				
				codeloginInfo.setStatus("initialized");
			}
			else if (this.getStatus().equals("new") || this.getStatus().equals("not_initialized"))
				;
			else if (this.getStatus().equals("initialized"))
			{
				AliasInfo foundAlias = codeloginInfo.findAlias(alias);
				
				// The device provider is registered on the alias before its identity is read. An
				// alias that needs verification is made current without an identity.
				if (!foundAlias.needsVerification())
				{
					foundAlias.registerProvider(cipherProvider, true);						
					
					IdentityInfo foundIdentity = codeloginInfo.getIdentity(foundAlias);
					
					codeloginInfo.setCurrentIdentity(foundIdentity);
				}
				
				codeloginInfo.setCurrentAlias(foundAlias);
			}
			else
				throw new Exception("Not expected internal status");
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Codes of registration type 3 or 4 first copy into storage the trusted server URL (as both
	 * the TS and the login URL), its identity, sp0, sp1 and the extended-format flag. Other types
	 * keep what is already stored. The flow runs over a new SECURE_HTTP connector. Only an OK
	 * result is stored; a PIN_TO_BE_ESTABLISHED result is returned unstored.
	 */
	protected final CodeloginResult register(CodeloginScannedCode scannedCode, String alias, String password) throws Exception
	{
		try
		{
			if (scannedCode.getType().contains(CodeloginScannedCode.Type.REGISTRATION_TYPE_4) || scannedCode.getType().contains(CodeloginScannedCode.Type.REGISTRATION_TYPE_3))
			{
				URL url = scannedCode.getTrustedServerURL();

				codeloginInfo.setTsUrl(url.toString());
				codeloginInfo.setUrlLogin(url.toString());
				
				codeloginInfo.setTsIdentity(scannedCode.getTrustedServerIdentity());
				
				codeloginInfo.setSp0(scannedCode.getSp0());
				codeloginInfo.setSp1(scannedCode.getSp1());
				
				codeloginInfo.setExtendedVersion(scannedCode.isExtendedFormat());
			}
			
			HttpConnector tmpConnector = CodeloginUtils.createConnector("SECURE_HTTP");
			
			connector = new TrustedServerChannel(tmpConnector);
						
			CodeloginResult result = new RegistrationFlow(codeloginInfo, connector, alias, password).execute();
			
			if (result.getResult() == Result.OK)
			{
				this.storeResult(result);
			}
			
			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Static and uses no instance state. The password becomes an AES provider registered on the
	 * alias, and the same password is kept as its old PasswordInfo.
	 */
	protected static void storeAliasWithPassword(AliasInfo aliasToStore, String newPassword) throws Exception
	{
		try
		{
			aliasToStore.registerProvider(CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", newPassword)), true);
			
			aliasToStore.setOldPassword(new PasswordInfo(newPassword));			
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * If a basic configuration URL is stored, additional data is fetched from it first. Each alias
	 * then yields exactly one result, after its current PasswordInfo is saved as the old one. For
	 * example, three aliases of which one needs verification give an array of three: one
	 * PIN_REQUIRED and two SecretUpdater results.
	 */
	protected final CodeloginResult[] listAliasResults() throws Exception
	{
		try
		{
			ArrayList<CodeloginResult> tmpResults = new ArrayList<CodeloginResult>();
			
			String configurationUrl = codeloginInfo.getBasicConfUrl();
			
			if (configurationUrl != null)
				this.processTrustedChallenge(configurationUrl);

			// A copy, as a revoked alias is deleted from the stored list while this loop runs.
			ArrayList<AliasInfo> lstOfAliases = new ArrayList<AliasInfo>(codeloginInfo.getAliases());

			for (AliasInfo alias : lstOfAliases)
			{
				alias.setOldPassword(alias.getPasswordInfo());
				
				if (alias.needsVerification())
					tmpResults.add(new CodeloginResult(Result.PIN_REQUIRED, Step.UPDATE, alias));
				else
				{
					// Each updated alias gets its own connector, so the connector field ends up
					// holding the last updated alias's channel.
					HttpConnector tmpConnector = CodeloginUtils.createConnectorAlt("SECURE_HTTP");
					
					connector = new TrustedServerChannel(tmpConnector);
					
					SecretUpdater updater = new SecretUpdater(this, codeloginInfo, connector, alias);
					
					tmpResults.add(updater.update());
				}
			}
			
			return tmpResults.toArray(new CodeloginResult[0]);
		}	
		catch (Exception e)
		{			
			throw e;
		}
	}

	/**
	 * Runs the same SecretUpdater step as the non-PIN branch of listAliasResults for one alias. It
	 * does not fetch configuration and does not save the old password first.
	 */
	protected final CodeloginResult runAliasRegistration(AliasInfo aliasToRegister) throws Exception
	{
		HttpConnector tmpConnector = CodeloginUtils.createConnectorAlt("SECURE_HTTP");
		
		connector = new TrustedServerChannel(tmpConnector);
		
		SecretUpdater updater = new SecretUpdater(this, codeloginInfo, connector, aliasToRegister);
		
		return updater.update();

	}	
	
	/**
	 * Uses a STANDARD_HTTP connector, which is closed once the challenge has been read, or on a
	 * failure.
	 */
	protected final String requestChallenge() throws Exception
	{
		try
		{
			HttpConnector tmpConnector = CodeloginUtils.createConnectorAlt("STANDARD_HTTP");
			
			CodeloginLogger.d("CodeloginAPI", "Engine - requestChallenge: Creating a STANDARD_HTTP connector with connection timeout " + ApiConstants.connectTimeout + " and receiving timeout " + ApiConstants.updateReceiveTimeout);
			
			channel = new SecureServerChannel(tmpConnector);
			
			CodeloginLogger.d("CodeloginAPI", "Engine - requestChallenge: Created connector");			
			
			// The stored CodeloginInfo is passed to build the request. The channel is closed right
			// after, so authenticate later opens its own.
			String challenge = channel.requestChallenge(codeloginInfo);
			
			CodeloginLogger.d("CodeloginAPI", "Engine - requestChallenge: Requested challenge with value " + challenge);
			
			channel.close();
			
			CodeloginLogger.d("CodeloginAPI", "Engine - requestChallenge: Closed connector");

			return challenge;
		}
		catch (Exception e)
		{
			if (channel != null)
				channel.close();
			
			throw e;
		}
	}

	/**
	 * Fetches additional data from configurationUrl into CodeloginInfo over a new STANDARD_HTTP
	 * trusted-server channel, which stays in the connector field.
	 */
	protected final void processTrustedChallenge(String configurationUrl) throws Exception
	{
		try
		{
			HttpConnector tmpConnector = CodeloginUtils.createConnectorAlt("STANDARD_HTTP");
	
			connector = new TrustedServerChannel(tmpConnector);
			
			connector.retrieveAdditionalData(codeloginInfo, configurationUrl);			
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Uses the stored auth URL and auth identity. A malformed stored URL makes new URL throw
	 * MalformedURLException.
	 */
	protected final CodeloginResult preauthenticateSecret(String challenge, String secretId) throws Exception
	{
		return preauthenticate(new URL(codeloginInfo.getAuthUrl()), codeloginInfo.getAuthIdentity(), challenge, secretId);
	}

	/**
	 * Pairs the caller's URL with the stored trusted-server identity.
	 */
	protected final CodeloginResult preauthenticateServer(URL serverUrl, String challenge, String secretId) throws Exception
	{
		return preauthenticate(serverUrl, codeloginInfo.getTsIdentity(), challenge, secretId);
	}

	/**
	 * Finds the alias by secretId and saves its current PasswordInfo as the old one. An alias
	 * needing verification returns PIN_REQUIRED carrying the URL, identity, challenge and secretId
	 * for a later authenticate call. Otherwise authenticate runs at once.
	 */
	protected final CodeloginResult preauthenticate(URL serverUrl, String serverID, String challenge, String secretId) throws Exception
	{
		try
		{
			CodeloginLogger.d("CodeloginAPI", "Engine - preauthenticate: Values received\t" +
					"webServer: " + serverUrl +
					"\twebServerIdentity:" + serverID +
					"\tchallenge:" + challenge +
					"secretID:" + secretId);
			
			AliasInfo aliasRetrieved = codeloginInfo.findAlias(secretId);
			
			CodeloginLogger.d("CodeloginAPI", "Engine - preauthenticate: Alias retrieved " + aliasRetrieved.getAliasName());
			
			aliasRetrieved.setOldPassword(aliasRetrieved.getPasswordInfo());

			if (aliasRetrieved.needsVerification())
			{
				CodeloginLogger.d("CodeloginAPI", "Engine - preauthenticate: Alias is password protected");

				CodeloginLogger.d("CodeloginAPI", "Engine - preauthenticate: Returning because pin is required" + Result.PIN_REQUIRED);
				return new CodeloginResult(Result.PIN_REQUIRED, Step.AUTHENTICATE, aliasRetrieved, serverUrl, serverID, challenge, secretId);
			}
			else
			{
				CodeloginLogger.d("CodeloginAPI", "Engine - preauthenticate: Alias is NOT password protected");
				
				return this.authenticate(serverUrl, serverID, challenge, secretId);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Loads the identity for the secretId's alias, opens a SECURE_HTTP SecureServerChannel and
	 * returns the result of AuthenticateService.run. The channel stays in the field on success. On
	 * any failure it is closed and cleared before the exception is rethrown.
	 */
	protected final CodeloginResult authenticate(URL serverUrl, String serverID, String challenge, String secretId) throws Exception
	{
		try
		{
			CodeloginLogger.d("CodeloginAPI", "Engine - authenticate: Values received\t" +
					"webServer: " + serverUrl +
					"\twebServerIdentity:" + serverID +
					"\tchallenge:" + challenge +
					"secretID:" + secretId);
						
			AliasInfo aliasRetrieved = codeloginInfo.findAlias(secretId);
			IdentityInfo identityRetrieved = codeloginInfo.getIdentity(aliasRetrieved);
			
			CodeloginLogger.d("CodeloginAPI", "Engine - authenticate: Identity received from alias is " + identityRetrieved.getUserId() + identityRetrieved.getEntityName());
			
			HttpConnector tmpConnector = CodeloginUtils.createConnector("SECURE_HTTP");
			channel = new SecureServerChannel(tmpConnector);
			
			CodeloginLogger.d("CodeloginAPI", "Engine - authenticate: Created SECURE_HTTP");
						
			AuthenticateService service = new AuthenticateService(codeloginInfo, channel, challenge, serverUrl, serverID, identityRetrieved);
			
			CodeloginLogger.d("CodeloginAPI", "Engine - authenticate: Launching AuthenticateService...");

			return service.run();
		}
		catch (Exception e)
		{
			if (channel != null)
				channel.close();
			
			channel = null;
			
			throw e;
		}
	}
	
	/**
	 * Every alias stored here is renamed to the fixed name secretID. With the identity's password
	 * policy enabled, the PasswordInfo and AES provider come from the result's password. Otherwise
	 * the PasswordInfo is empty and the device provider is used. A new alias with that name,
	 * policy and PasswordInfo is registered, stored with the identity, made current, and the
	 * status becomes initialized.
	 */
	protected final void storeResult(CodeloginResult result) throws Exception
	{		
		try
		{
			result.getAlias().setAliasName("secretID");
			
			ISecurityProvider providerToUse;
			PasswordInfo tmpPassInfo;
			
			if (result.getIdentity().getPasswordPolicy().isEnabled())
			{
				tmpPassInfo = new PasswordInfo(result.getPassword());
				providerToUse = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", result.getPassword()));
			}
			else
			{
				tmpPassInfo = new PasswordInfo();
				providerToUse = cipherProvider;
			}
			
			result.getIdentity().updatePasswordInfo(tmpPassInfo);			
			
			AliasInfo tmpAlias = new AliasInfo(result.getAlias().getAliasName(), result.getIdentity().getPasswordPolicy(), tmpPassInfo);
			tmpAlias.registerProvider(providerToUse, true);
			
			codeloginInfo.addAlias(tmpAlias, result.getIdentity());
			codeloginInfo.setCurrentAlias(tmpAlias);
			
			codeloginInfo.setStatus("initialized");
		}
		catch (Exception e)
		{	
			throw e;
		}

	}

	/**
	 * Unlike storeResult, keeps the result's own alias and its provider. It only touches the alias
	 * before storing it and making it current.
	 */
	protected final void storeUpdatedResult(CodeloginResult result) throws Exception
	{
		result.getAlias().touch();
				
		codeloginInfo.addAlias(result.getAlias(), result.getIdentity());
		
		codeloginInfo.setCurrentAlias(result.getAlias());
		
		codeloginInfo.setStatus("initialized");
	}

	protected final String getStatus() throws Exception
	{
		try
		{
			return codeloginInfo.getStatus();
		}
		catch (Exception e)
		{	
			throw e;
		}
	}

	/**
	 * Tests a password by swapping SecureStorage's private provider for one built from it and
	 * reading the alias's identity. Returns true only when getIdentity gives a non-null identity.
	 * A null identity, InvalidKeyException, ApiException or IOException gives false. Any other
	 * Throwable is rethrown. Each branch of the try restores the previous provider. A password
	 * that cannot build a cipher returns false before any swap.
	 */
	protected final boolean isAliasRegistered(String aliasId, String password) throws Exception
	{
		boolean result = false;
		
		// Temporarily switch to a provider built from the given password and try to read the identity
		ISecurityProvider oldPrivateProvider = SecureStorage.getExistingInstance().getPrivateProvider();

		ISecurityProvider provider;
		try
		{
			provider = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", password));
		}
		catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException e)
		{
			return result;
		}
		
		SecureStorage.getExistingInstance().setPrivateProvider(provider);
		
		AliasInfo foundAlias = codeloginInfo.findAlias(aliasId);
		
		try
		{
			IdentityInfo foundIdentity = codeloginInfo.getIdentity(foundAlias);
			
			if (foundIdentity == null)
				SecureStorage.getExistingInstance().setPrivateProvider(oldPrivateProvider);
			else
			{
				SecureStorage.getExistingInstance().setPrivateProvider(oldPrivateProvider);
				
				result = true;
			}
		}
		catch (InvalidKeyException | ApiException | IOException e)
		{
			SecureStorage.getExistingInstance().setPrivateProvider(oldPrivateProvider);
		}
		catch (Throwable e)
		{
			SecureStorage.getExistingInstance().setPrivateProvider(oldPrivateProvider);
			
			throw e;
		}
		
		return result;
	}
	

	/**
	 * Returns NEW_AND_OLD_PIN_REQUIRED when the current alias already has a password or its policy
	 * is enabled, otherwise PIN_TO_BE_ESTABLISHED. For example, an alias with no password but an
	 * enabled policy still asks for both PINs. Any failure is wrapped in CodeloginException with
	 * the stack trace text.
	 */
	protected final CodeloginResult checkPinState() throws CodeloginException
	{
		try
		{
			return (codeloginInfo.getCurrentAlias().getPasswordInfo().hasPassword() || codeloginInfo.getCurrentAlias().getPolicy().isEnabled()) ?
					new CodeloginResult(Result.NEW_AND_OLD_PIN_REQUIRED, Step.UNDEFINED, codeloginInfo.getCurrentAlias(), codeloginInfo.getCurrentIdentity()) :
					new CodeloginResult(Result.PIN_TO_BE_ESTABLISHED, Step.UNDEFINED, codeloginInfo.getCurrentAlias(), codeloginInfo.getCurrentIdentity());
		}
		catch (Exception e)
		{
			throw new CodeloginException("Error while setting PIN. Reason: " + e + ". Stacktrace: " + CodeloginUtils.stackTraceToString(e));
		}
	}

	/**
	 * Drops password protection. The alias gets the device provider and an empty PasswordInfo,
	 * which is also written into its identity, and both are stored again.
	 */
	protected final void updateIdentity(AliasInfo aliasToUpdate) throws Exception
	{
		try
		{
			PasswordInfo tmpPassinfo = new PasswordInfo();
			ISecurityProvider tmpProvider = cipherProvider;
			// The identity is read here, before registerProvider replaces the alias's provider two
			// lines below.
			IdentityInfo retrievedIdentity = codeloginInfo.getIdentity(aliasToUpdate);
						
			aliasToUpdate.registerProvider(tmpProvider, true);
			retrievedIdentity.updatePasswordInfo(tmpPassinfo);			
			aliasToUpdate.setPasswordInfo(tmpPassinfo);
			codeloginInfo.addAlias(aliasToUpdate, retrievedIdentity);
		}
		catch (Exception e)
		{				
			throw e;
		}
		
	}

	/**
	 * Same steps as updateIdentity, but the PasswordInfo and the AES provider are both built from
	 * newPassword.
	 */
	protected final void changePassword(AliasInfo aliasToUpdate, String newPassword) throws Exception
	{
		try
		{
			PasswordInfo tmpPassinfo = new PasswordInfo(newPassword);
			IdentityInfo retrievedIdentity = codeloginInfo.getIdentity(aliasToUpdate);
			
			ISecurityProvider tmpProvider = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", newPassword));
			
			aliasToUpdate.registerProvider(tmpProvider, true);
			retrievedIdentity.updatePasswordInfo(tmpPassinfo);			
			aliasToUpdate.setPasswordInfo(tmpPassinfo);
			codeloginInfo.addAlias(aliasToUpdate, retrievedIdentity);
		}
		catch (Exception e)
		{				
			throw e;
		}
	}	
	
	/**
	 * Wipes stored data and then sets the status to new through requireInstance, which throws if
	 * clear has already run. The returned result carries no alias.
	 */
	protected final CodeloginResult reset() throws Exception
	{
		codeloginInfo.wipe();
		requireInstance().setStatus("new");
		
		return new CodeloginResult(Result.OK, Step.UNDEFINED, null);
	}

	protected final void setStatus(String status) throws Exception
	{
		try
		{
			codeloginInfo.setStatus(status);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Nulls the singleton before releasing CodeloginInfo, so requireInstance throws afterwards and
	 * getInstance reruns the whole constructor.
	 */
	protected final void clear()
	{
		instance = null;
		codeloginInfo.release();
		context = null;
		keySeed = null;
		cipherProvider = null;
		channel = null;
		connector = null;
	}
}
