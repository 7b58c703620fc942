/*
 * Serializable record of one alias: its name, password policy, current and previous password data,
 * last-use time and a verified flag. touch and isExpired track use over time; needsVerification
 * combines the flag with password and policy state.
 */
package com.valrabex.codelogin.api;

import java.io.Serializable;

final class AliasInfo implements Serializable {
	private static final long serialVersionUID = -4351355428544793421L;
	private String aliasName;
	private PasswordPolicy policy;
	private PasswordInfo passwordInfo;
	private PasswordInfo oldPassword;
	private long lastUsed;
	private boolean verified = false;

	protected AliasInfo(final String aliasName, final PasswordPolicy policy, final PasswordInfo passwordInfo) {
		this.aliasName = aliasName;
		this.policy = policy;
		this.passwordInfo = passwordInfo;
	}

	protected final String getAliasName() {
		return aliasName;
	}

	protected final void setAliasName(final String aliasName) {
		this.aliasName = aliasName;
	}

	protected final PasswordPolicy getPolicy() {
		return policy;
	}

	protected final void setPolicy(final PasswordPolicy policy) {
		this.policy = policy;
	}

	protected final PasswordInfo getPasswordInfo() {
		return passwordInfo;
	}

	protected final void setPasswordInfo(final PasswordInfo passwordInfo) {
		this.passwordInfo = passwordInfo;
	}

	/**
	 * Installs the provider on the existing storage instance first, so if that call throws the
	 * alias stays unverified.
	 */
	protected final void registerProvider(final ISecurityProvider isp, final boolean isPrivateKeystore) throws Exception {
		SecureStorage.getExistingInstance().setPrivateProvider(isp);
		verified = true;
	}

	protected final void setVerified(final boolean v) {
		verified = v;
	}

	/**
	 * True only while unverified and the password needs a change or the policy is enabled.
	 */
	protected final boolean needsVerification() {
		return (verified == false)
		                && (passwordInfo.needsChange() || policy.isEnabled());
	}

	/**
	 * lastUsed starts at 0, so an alias never touched counts as expired; after touch at time T it
	 * expires once the clock passes T plus the offset.
	 */
	protected final boolean isExpired() {
		return (lastUsed + ApiConstants.secretUpdateOffset) < System.currentTimeMillis();
	}

	protected final void touch() {
		lastUsed = System.currentTimeMillis();
	}

	/**
	 * Gets the old password.
	 */
	protected final PasswordInfo getOldPassword() {
		return oldPassword;
	}

	/**
	 * Sets the old password.
	 */
	protected final void setOldPassword(final PasswordInfo oldPassword) {
		this.oldPassword = oldPassword;
	}
}
