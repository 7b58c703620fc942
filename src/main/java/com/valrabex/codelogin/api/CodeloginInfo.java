package com.valrabex.codelogin.api;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.util.ArrayList;

/**
 * Singleton that caches the persisted login configuration in memory; each setter writes a value
 * through to SecureStorage only when it differs from the cached one.
 */
final class CodeloginInfo implements Serializable {

	private static final long serialVersionUID = 5682432148442560085L;
	
	private String status;
	private String imei;
	private String tsUrl;
	private ArrayList<AliasInfo> aliases;
	private String captureMode;
	private String urlLogin;
	private String urlLogout;
	private String tsIdentity;
	private String sp0;
	private String sp1;
	private boolean extendedVersion;
	private String basicConfUrl;
	private String authUrl;
	private String authIdentity;
	private String authGetChallenge;
	
	/**
	 * Empty placeholders, so that getCurrentAlias never returns null before an alias is chosen;
	 * wipe restores these same values.
	 */
	private AliasInfo currentAlias = new AliasInfo("", null, null);
	private IdentityInfo currentIdentity = new IdentityInfo("", "", null, null, null, new PasswordInfo());
	
	private SecureStorage storage;
	
	/**
	 * Set by getInstance and cleared by release; while it is set, later getInstance calls ignore
	 * their context.
	 */
	private static CodeloginInfo sharedInstance = null;
	
	private Context context;
	
	/**
	 * Constructor from a secure storage
	 * @param storage
	 * @param context
	 */
	private CodeloginInfo(SecureStorage storage, Context context) {
		
		this.storage = storage;
		this.context = context;
	}

	/**
	 * This class is a singleton. This method generates the instance and
	 * returns it.
	 * @param context
	 * @return
	 * @throws InvalidKeyException
	 * @throws ApiException
	 * @throws IOException 
	 */
	protected final static CodeloginInfo getInstance(Context context) throws InvalidKeyException, 
																		     ApiException, IOException {
		// Fetched on every call, before the null check, so storage errors can surface even when
		// the instance already exists.
		SecureStorage storage = SecureStorage.getInstance(context);
		if (sharedInstance == null) {
			CodeloginInfo current = new CodeloginInfo(storage, context);
			current.status = (String)current.storage.get(StorageKeys.statusKey);
			// No stored status means first run: "new" is kept only in memory, while the device id
			// is persisted at once.
			if (current.status == null) {
				// This is totally new instance
				current.status = "new";
				current.imei = CodeloginUtils.getDeviceId(current.context);
				current.storage.put(StorageKeys.imeiKey, current.imei);
			}
			else {
				// With status "not_initialized" every field except status stays null.
				if (!"not_initialized".equals(current.status)) {
					// We will retrieve information only if the status is not NOT_INITIALIZED
					current.imei = (String)current.storage.get(StorageKeys.imeiKey);
					current.tsUrl = (String)current.storage.get(StorageKeys.tsUrlKey);
					current.aliases = (ArrayList<AliasInfo>)current.storage.get(StorageKeys.aliasesKey);
					// Verification is not persisted; every alias has to be verified again after
					// each load. No list is stored until the first alias is added.
					if (current.aliases != null) {
						for(AliasInfo aux: current.aliases) {
							aux.setVerified(false);
						}
					}
					current.urlLogin = (String)current.storage.get(StorageKeys.urlLoginKey);
					current.urlLogout = (String)current.storage.get(StorageKeys.urlLogoutKey);
					current.tsIdentity = (String)current.storage.get(StorageKeys.tsIdentityKey);
					current.sp0 = (String)current.storage.get(StorageKeys.sp0Key);
					current.sp1 = (String)current.storage.get(StorageKeys.sp1Key);
                                        current.authUrl  = (String)current.storage.get(StorageKeys.authUrlKey);
                                        current.authIdentity  = (String)current.storage.get(StorageKeys.authIdentityKey);
                                        current.authGetChallenge  = (String)current.storage.get(StorageKeys.authGetChallengeKey);
					// The flag is written only once it differs from the default false, so a missing
					// one reads as false.
					current.extendedVersion = Boolean.TRUE.equals(current.storage.get(StorageKeys.extendedVersionKey));
					// Any failure reading this key leaves basicConfUrl null instead of failing the
					// load.
					try {
                        current.basicConfUrl = (String) current.storage.get(StorageKeys.basicConfUrlKey);
                    } catch (Exception e) {
                        current.basicConfUrl = null;
                    }
					// The default capture mode is only applied on InvalidKeyException; a stored
					// null stays null.
					try {
						current.captureMode = (String)current.storage.get(StorageKeys.captureModeKey);
					}
					catch (InvalidKeyException ex) {
						// If the capture mode cannot be read, the default capture mode is stored
						if (current.captureMode == null) {
							current.captureMode = "SMART_IMAGE_AND_QR_CODE_MODE";
							current.storage.put(StorageKeys.captureModeKey, current.captureMode);
						}
					}
					
					try {
						String nfcConfig = (String)current.storage.get(StorageKeys.nfcKey);
						if (nfcConfig != null) {
							if (nfcConfig.equals(StorageKeys.trueValue)) {
								// NOT SUPPORTED

							}
							else if (nfcConfig.equals(StorageKeys.falseValue)) {
							}
						}
					}
					catch (InvalidKeyException ex) {
					}
					
				}
			}
			// Published only once loaded, so a read that throws above leaves no partly loaded
			// instance for later calls.
			sharedInstance = current;
		}
		return sharedInstance;
	}
	
	protected final String getStatus() throws InvalidKeyException, ApiException, IOException {
		return this.status;
	}
	
	protected final void setStatus(String newStatus) throws InvalidKeyException, 
														    IOException,
														    ApiException {
		// newStatus must be non-null; storage is written only on an actual change.
		if (!newStatus.equals(this.status)) {
			this.status = newStatus;
			this.storage.put(StorageKeys.statusKey, this.status);
		}
	}
	
	
	
	/**
	 * Adds a new alias to the existing ones, or updates an existing one
	 * @param alias
	 * @param identity
	 * @throws InvalidKeyException 
	 * @throws ApiException 
	 * @throws IOException 
	 */
	protected final void addAlias(AliasInfo alias, IdentityInfo identity)
	throws InvalidKeyException, ApiException, IOException {
		// findAlias looks only at the list already in memory and, on a match, also makes that
		// entry the current alias.
		AliasInfo existingAlias = this.findAlias(alias.getAliasName());
		if (existingAlias != null) {
			existingAlias.setPasswordInfo(identity.getPasswordInfo());
			existingAlias.setOldPassword(identity.getPasswordInfo());
		}
		else {
			// Loads the list lazily; when nothing is stored yet, a new list is created holding
			// only this alias.
			ArrayList<AliasInfo> aliases = this.getAliases();
			if (aliases == null) {
				this.aliases = new ArrayList<AliasInfo>();
				this.aliases.add(alias);
			}
			if (aliases != null){
				this.aliases.add(alias);
			}
		}
		// The whole alias list is rewritten on every add or update.
		this.storage.put(StorageKeys.aliasesKey, this.aliases);
		this.currentAlias = alias;
		this.setCurrentIdentity(identity);
		
		// Stored under the identity prefix, which routes it to the identities table.
		this.storage.put(CodeloginInfo.aliasKey(alias), identity);
	}
	
	/**
     * Deletes an alias from the existing ones, together with its identity.
     * @param alias the alias to be deleted
     */
	protected final void deleteAliasAndIdentity(AliasInfo alias){
		// Aliases are matched by name, not by object identity; errors from storage are logged and
		// not rethrown.
		try {
			ArrayList<AliasInfo> aliasesList = this.getAliases();
			int index = 0;
			while(index < aliasesList.size() && !aliasesList.get(index).getAliasName().equals(alias.getAliasName())){
				index++;
			}
			aliasesList.remove(index);

			this.storage.put(StorageKeys.aliasesKey, aliasesList);

			this.aliases = aliasesList;

			// eliminamos la identidad correspondiente al alias borrado
			IdentityInfo identity = new IdentityInfo(null, null, null, null, null, new PasswordInfo());

			// The identity entry is overwritten with an empty IdentityInfo rather than removed.
			this.storage.put(CodeloginInfo.aliasKey(alias), identity);
			// Release the current identity
			this.currentIdentity = null;
		} catch (InvalidKeyException e) {
			CodeloginLogger.e("CodeloginAPI", "CodeloginInfo - deleteAliasAndIdentity(): Unexpected error:", e);
		} catch (ApiException e) {
			CodeloginLogger.e("CodeloginAPI", "CodeloginInfo - deleteAliasAndIdentity(): Unexpected error:", e);
		} catch (IOException e) {
			CodeloginLogger.e("CodeloginAPI", "CodeloginInfo - deleteAliasAndIdentity(): Unexpected error:", e);
		}
	}
	
	/**
	 * Deletes all data
	 */
	protected final void wipe(){
		try {
			// Storage is cleared first, then the in-memory fields are reset to first-run values.
			this.storage.clearAll();
			this.aliases = null;
			this.tsUrl = null;
			this.captureMode = null;
			this.urlLogin = null;
			this.urlLogout = null;
			this.tsIdentity = null;
			this.sp0 = null;
			this.sp1 = null;
			this.extendedVersion = false;
			this.basicConfUrl = null;
			this.authUrl = null;
			this.authIdentity = null;
			this.authGetChallenge = null;
			this.currentAlias = new AliasInfo("", null, null);
			this.currentIdentity = new IdentityInfo("", "", null, null, null, new PasswordInfo());
			this.status = "new";
			// The device id is written back right after the wipe, so it is the only persisted key
			// at this point; status "new" is kept only in memory, as on first run.
			this.imei = CodeloginUtils.getDeviceId(this.context);
			this.storage.put(StorageKeys.imeiKey, this.imei);
			
		} catch (InvalidKeyException e) {
			CodeloginLogger.e("CodeloginAPI", "CodeloginInfo - wipe(): Unexpected error:", e);
			} catch (IOException e) {
				CodeloginLogger.e("CodeloginAPI", "CodeloginInfo - wipe(): Unexpected error:", e);
    		} catch (ApiException e) {
    			CodeloginLogger.e("CodeloginAPI", "CodeloginInfo - wipe(): Unexpected error:", e);
			}

	}

	/**
	 * Retrieves the aliases, if any, associated with this device
	 * @return an arraylist of aliases
	 * @throws InvalidKeyException 
	 * @throws ApiException 
	 * @throws IOException 
	 */
	protected final ArrayList<AliasInfo> getAliases() throws InvalidKeyException, 
			                                                ApiException,
			                                                IOException {
		// A null result from storage is not cached, so the read is tried again on the next call.
		if (this.aliases == null) {
			this.aliases = (ArrayList<AliasInfo>) this.storage.get(StorageKeys.aliasesKey);
		}
		return this.aliases;
	}
	
	/**
	 * Finds an alias from the existing ones
	 * @param aliasName
	 * @return
	 */
	protected final AliasInfo findAlias(String aliasName) {
		// An alias that is not found leaves the current alias unchanged.
		if (this.aliases != null) {
			for (int i = 0; i < this.aliases.size(); i++) {
				if (this.aliases.get(i).getAliasName().equals(aliasName)) {
					this.currentAlias = this.aliases.get(i);
					return this.aliases.get(i);
	
				}
			}		
		}
		return null;
	}
	
	/**
	 * Retrieves the identity for a certain alias. Returns null if there is no alias.
	 * @param alias
	 * @return
	 * @throws ApiException 
	 * @throws InvalidKeyException 
	 * @throws IOException 
	 */
	protected final IdentityInfo getIdentity(AliasInfo alias) throws ApiException, InvalidKeyException, IOException {
		// Also replaces the cached current identity, even with null when nothing is stored for the
		// alias.
		IdentityInfo result = null;
		if (alias == null) {
			result = null;
		}
		else {
			String key = aliasKey(alias);
			result = (IdentityInfo)this.storage.get(key);
			this.setCurrentIdentity(result);
		}
		return result;
		
	}
	
	
	
	protected final String getImei() throws InvalidKeyException, IOException, ApiException {
		// Storage is written on every call, even when the device id is unchanged.
		if (this.imei == null) {
			this.imei = CodeloginUtils.getDeviceId(this.context);
		}
		this.storage.put(StorageKeys.imeiKey, this.imei);
		return this.imei;
	}
	
	protected final String getTsUrl() {
		return this.tsUrl;
	}
	
	protected final void setTsUrl(String newTsUrl) throws InvalidKeyException, IOException, ApiException {
		if (!newTsUrl.equals(this.tsUrl)) {
			this.tsUrl = newTsUrl;
			this.storage.put(StorageKeys.tsUrlKey, this.tsUrl);
		}
	}
	
	protected final AliasInfo getCurrentAlias() {
		return this.currentAlias;
	}
	
	protected final void setCurrentAlias(AliasInfo alias) {
		this.currentAlias = alias;
	}
	
	protected final IdentityInfo getCurrentIdentity() throws InvalidKeyException, ApiException, IOException {
		// getIdentity takes this same monitor through setCurrentIdentity, which works because Java
		// monitors are reentrant.
		synchronized (this) {
			// Reload the identity of the current alias when none is cached
			if (this.currentIdentity == null) {
				this.currentIdentity = this.getIdentity(this.currentAlias);
			}
			return this.currentIdentity;
		}
	}
	
	protected final void setCurrentIdentity(IdentityInfo identity) throws InvalidKeyException, IOException, ApiException {
		synchronized (this) {
			this.currentIdentity = identity;
		}
	}
	
	/**
	 * key of the alias
	 * @param alias
	 * @return
	 */
	private static String aliasKey(AliasInfo alias) {
		// An alias named "x1" gives the key "ID_x1".
		return StorageKeys.identityKeyPrefix + alias.getAliasName();
	}
	
	protected final String getUrlLogin() {
		return this.urlLogin;
	}
	
	protected final void setUrlLogin(String newUrlLogin) throws InvalidKeyException, IOException, ApiException {
		if (!newUrlLogin.equals(this.urlLogin)) {
			this.urlLogin = newUrlLogin;
			this.storage.put(StorageKeys.urlLoginKey, this.urlLogin);
		}
	}
	
	protected final void setUrlLogout(String newUrlLogout) throws InvalidKeyException, IOException, ApiException {
		if (!newUrlLogout.equals(this.urlLogout)) {
			this.urlLogout = newUrlLogout;
			this.storage.put(StorageKeys.urlLogoutKey, this.urlLogout);
		}
	}
	
	protected final String getSp0() {
		return this.sp0;
	}
	
	protected final void setSp0(String newSp0) throws InvalidKeyException, IOException, ApiException {
		if (!newSp0.equals(this.sp0)) {
			this.sp0 = newSp0;
			this.storage.put(StorageKeys.sp0Key, this.sp0);
		}
	}
	
	protected final String getSp1() {
		return this.sp1;
	}
	
	protected final void setSp1(String newSp1) throws InvalidKeyException, IOException, ApiException {
		if (!newSp1.equals(this.sp1)) {
			this.sp1 = newSp1;
			this.storage.put(StorageKeys.sp1Key, this.sp1);
		}
	}
	
	protected final boolean isExtendedVersion() {
		return this.extendedVersion;
	}
	
	protected final void setExtendedVersion(boolean extended) throws InvalidKeyException, IOException, ApiException {
		if (extended != this.extendedVersion) {
			this.extendedVersion = extended;
			this.storage.put(StorageKeys.extendedVersionKey, this.extendedVersion);
		}
	}
	
	protected final String getTsIdentity() {
		return this.tsIdentity;
	}
	
	protected final void setTsIdentity(String newTsIdentity) throws InvalidKeyException, IOException, ApiException {
		if (!newTsIdentity.equals(this.tsIdentity)) {
			this.tsIdentity = newTsIdentity;
			this.storage.put(StorageKeys.tsIdentityKey, this.tsIdentity);
		}
	}
	
	protected final String getBasicConfUrl() {
		return basicConfUrl;
	}

	protected final void setBasicConfUrl(String newBasicConfUrl) throws InvalidKeyException, IOException, ApiException {
		if (!newBasicConfUrl.equals(this.basicConfUrl)) {
			this.basicConfUrl = newBasicConfUrl;
			this.storage.put(StorageKeys.basicConfUrlKey, this.basicConfUrl);
		}
	}
        
        protected final String getAuthUrl() {
		return authUrl;
	}
        
        protected final void setAuthUrl(String newAuthUrl) throws InvalidKeyException, IOException, ApiException {
		if (!newAuthUrl.equals(this.authUrl)) {
			this.authUrl = newAuthUrl;
			this.storage.put(StorageKeys.authUrlKey, this.authUrl);
		}
	}
        
        protected final String getAuthIdentity() {
		return authIdentity;
	}
        
        protected final void setAuthIdentity(String newAuthIdentity) throws InvalidKeyException, IOException, ApiException {
		if (!newAuthIdentity.equals(this.authIdentity)) {
			this.authIdentity = newAuthIdentity;
			this.storage.put(StorageKeys.authIdentityKey, this.authIdentity);
		}
	}
        
        protected final String getAuthGetChallenge() {
		return authGetChallenge;
	}
        
        protected final void setAuthGetChallenge(String newAuthGetChallenge) throws InvalidKeyException, IOException, ApiException {
		if (!newAuthGetChallenge.equals(this.authGetChallenge)) {
			this.authGetChallenge = newAuthGetChallenge;
			this.storage.put(StorageKeys.authGetChallengeKey, this.authGetChallenge);
		}
	}
	
	/**
	 * Call this method before losing the reference to this instance. Sensitive information is kept
	 * in the storage. Whenever you lose the reference and need to access CodeloginInfo again, use
	 * the static method getInstance().
	 */
	protected final void release() {
		// The singleton is cleared before the storage is destroyed; the next getInstance reloads
		// everything from storage.
		sharedInstance = null;
		this.storage.destroy();
	}
	
}
