package com.valrabex.codelogin.api;

import java.io.Serializable;

/**
 * An identity issued by the trusted server, with the password that protects it on this device.
 */
final class IdentityInfo implements Serializable {
	private static final long serialVersionUID = -2200785434386470372L;

	private String entityName;
	private String userId;
	private BigNumberValue ibeIdentity;
	private SecretInfo secretInfo;
	private PasswordPolicy passwordPolicy;
	private PasswordInfo passwordInfo;

	protected IdentityInfo(String entityName, String userId, BigNumberValue ibeIdentity, SecretInfo secretInfo,
			PasswordPolicy passwordPolicy, PasswordInfo passwordInfo) {
		this.entityName = entityName;
		this.userId = userId;
		this.ibeIdentity = ibeIdentity;
		this.secretInfo = secretInfo;
		this.passwordPolicy = passwordPolicy;
		this.passwordInfo = passwordInfo;
	}

	protected final String getEntityName() {
		return entityName;
	}

	protected final String getUserId() {
		return userId;
	}

	protected final BigNumberValue getIbeIdentity() {
		return ibeIdentity;
	}

	protected final SecretInfo getSecretInfo() {
		return secretInfo;
	}

	protected final PasswordPolicy getPasswordPolicy() {
		return passwordPolicy;
	}

	protected final PasswordInfo getPasswordInfo() {
		return passwordInfo;
	}

	protected final void updatePasswordInfo(PasswordInfo passwordInfo) {
		this.passwordInfo = passwordInfo;
	}

	protected final boolean requiresPin() {
		return passwordPolicy.isEnabled();
	}

	protected final boolean isAllowed(String host, boolean nonSubst) {
		return passwordPolicy.isAllowed(host, nonSubst);
	}

	/**
	 * True when the given policy asks a PIN that this identity's password does not meet, so the
	 * PIN must be set or changed.
	 */
	protected final boolean isSecretValid(PasswordPolicy policy) {
		return policy.isEnabled() && !policy.meetsRequirements(passwordInfo);
	}
}
