package com.valrabex.codelogin.api;

import com.valrabex.codelogin.api.exception.CodeloginException;
import com.valrabex.codelogin.api.exception.CodeloginInvalidDataException;

import java.net.URL;

/**
 * Class used as a result of the Codelogin methods called to register or
 * authenticate, guiding the Codelogin user through every step.
 * <p>
 * You can retrieve its Step and Result to take actions regarding the result of
 * the last action.
 * 
 */
public final class CodeloginResult {
	/**
	 * This enum defines the step Codelogin expects to happen next when setting
	 * the PIN. UNDEFINED is used when no step is pending.
	 **/
	public enum Step {
		REGISTER, UPDATE, AUTHENTICATE, UNDEFINED
	}

	/**
	 * This enum defines the possible results of a registration or an
	 * authentication. A result OK is expected when the process has ended
	 * correctly.
	 **/
	public enum Result {
		OK, PIN_REQUIRED, PIN_TO_BE_ESTABLISHED, PIN_TO_BE_CHANGED, NEW_AND_OLD_PIN_REQUIRED, SECRET_REVOKED, SESSION_CREATED
	}

	// Multiplier of the delay applied before each PIN check
	private static int delayMultiplier = 1;

	/**
	 * This holds the last PIN passed to setPIN, even one that was rejected.
	 */
	private String password;
	private AliasInfo alias = null;
	private IdentityInfo identity = null;
	private Result result = null;
	private URL webServer = null;
	private String secretID = null;
	private String challenge = null;
	private String webServerIdentity = null;
	private Step step = null;
	private CodeloginSession session = null;

	/** Result Constructor parameters **/
	protected CodeloginResult(Result result, Step step, AliasInfo alias,
			CodeloginSession session) {
		this.result = result;
		this.step = step;
		this.alias = alias;
		this.session = session;
	}

	protected CodeloginResult(Result result, Step step, AliasInfo alias) {
		this.result = result;
		this.step = step;
		this.alias = alias;
	}

	protected CodeloginResult(Result result, Step step, AliasInfo alias,
			IdentityInfo identity) {
		this.result = result;
		this.step = step;
		this.alias = alias;
		this.identity = identity;
	}

	protected CodeloginResult(Result result, Step step, AliasInfo alias,
			URL webServerURL, String webServerIdentity, String challenge,
			String secretId) {
		this.result = result;
		this.step = step;
		this.alias = alias;
		this.webServer = webServerURL;
		this.challenge = challenge;
		this.secretID = secretId;
		this.webServerIdentity = webServerIdentity;
	}

	/**
	 * Get the result of the process.
	 */
	public final Result getResult() {
		return this.result;
	}

	/**
	 * This method copies the alias, identity, result and step of another
	 * CodeloginResult into the current one.
	 * 
	 * @param other
	 */
	private void copyFrom(CodeloginResult other) {
		// Only these four fields are copied. The server, challenge, secretID, session and password
		// keep this object's values.
		this.alias = other.alias;
		this.identity = other.identity;
		this.result = other.result;
		this.step = other.step;
	}

	/**
	 * Retrieves the name of the identity linked to this result, or null if
	 * there is no identity.
	 */
	public final String getIdentityName() {
		return (this.identity != null) ? this.identity.getUserId() : null;
	}

	/**
	 * Retrieves the name of the entity linked to this result, or null if there
	 * is no identity.
	 */
	public final String getEntityName() {
		return (this.identity != null) ? this.identity.getEntityName() : null;
	}

	/**
	 * Sets the PIN for the pending step. If the PIN is not compliant with the
	 * requisites, or not correct when the current PIN is required, fails.
	 * 
	 * Returns the new result, or null if the current result and step do not
	 * expect a PIN.
	 * 
	 * @param PIN
	 *            Password to define for the alias. If it's a CodeloginResult
	 *            from a renewal process, the new PIN is expected.
	 * @throws CodeloginException
	 */
	public final Result setPIN(String PIN) throws CodeloginException {
		// This is stored before validation, so getPassword returns the attempt even when setPIN
		// throws.
		this.password = PIN;
		try {
			// We check if the PIN is compliant for correct PIN or renewal of
			// PIN
			if (!isCompliantPIN(this.password)) {
				// With a null alias this always throws, because isCompliantPIN returns false.
				throw new CodeloginInvalidDataException(
						"PIN is not compliant, check the PIN's requisites");
			}
			// Case is a result from registering or authentication, if the
			// response result is "pin_required"
			if (this.result == Result.PIN_REQUIRED) {
				// We check if the current PIN is the same as the one defined by
				// Codelogin user
				if (!isCorrectPIN(this.password, true)) {
					throw new CodeloginInvalidDataException(
							"PIN is not correct");
				} else {
					// Reset the delay between retries
					delayMultiplier = 1;
					// We store the PIN and the new alias correctly in the store
					SecretStore.requireInstance().storeAliasWithPassword(alias,
							this.password);
					// UPDATE and AUTHENTICATE replace this result with the next one. With any
					// other step, the alias is stored and null is returned.
					if (this.step == Step.UPDATE) {
						// continue the update with the stored PIN
						copyFrom(SecretStore.requireInstance()
								.runAliasRegistration(alias));
						return this.result;
					} else if (this.step == Step.AUTHENTICATE) {
						copyFrom(SecretStore.requireInstance().authenticate(
								webServer, webServerIdentity, challenge,
								secretID));
						return this.result;
					}
				}

			} else if (this.result == Result.PIN_TO_BE_ESTABLISHED) { // Establishing
																		// the
																		// PIN
																		// of
																		// the
																		// Codelogin
																		// user
				if (this.step == Step.REGISTER) {
					// store the registration result
					SecretStore.requireInstance().storeResult(this);
					// The result is stored before the status changes. If the module was closed,
					// this throws after the store is already written.
					Codelogin.getInstance().setStatus(Codelogin.Status.REGISTERED);
					this.result = Result.OK;
					return this.result;
				} else if (this.step == Step.UPDATE) {
					SecretStore.requireInstance().storeAliasWithPassword(alias,
							PIN);
					SecretStore.requireInstance().storeUpdatedResult(this);
					this.result = Result.OK;
					return this.result;
				} else if (this.step == Step.UNDEFINED) {
					// an empty PIN leaves the stored password unchanged
					if (this.password.length() > 0) {

						SecretStore.requireInstance().changePassword(alias,
								PIN);

					}
					this.result = Result.OK;
					return this.result;
				}

			} else if (this.result == Result.PIN_TO_BE_CHANGED) {
				// Changing the PIN of the Codelogin user

				if (this.step == Step.UPDATE) {
					SecretStore.requireInstance().storeAliasWithPassword(alias,
							PIN);
					SecretStore.requireInstance().storeUpdatedResult(this);
					this.result = Result.OK;
					return this.result;
				}

			}

			// Null means this result and step pair expects no PIN.
			return null;

		} catch (Exception cex) {
			throw new CodeloginException("Error while setting PIN. Reason: "
					+ cex + ". Stacktrace: "
					+ CodeloginUtils.stackTraceToString(cex));
		}

	}

	/**
	 * Set new PIN and Old PIN of the Codelogin result, only defined when result
	 * is NEW_AND_OLD_PIN_REQUIRED and step is UNDEFINED.
	 * 
	 * @param newPIN
	 *            New PIN to define for the alias. If empty, the password is
	 *            removed.
	 * @param oldPIN
	 *            Current PIN defined for this alias.
	 * @throws CodeloginException
	 */
	public final Result setNewAndOldPIN(String newPIN, String oldPIN)
			throws CodeloginException {

		Result codeloginResult = null;
		try {
			// For any other result or step, nothing changes and null is returned.
			if ((this.result == Result.NEW_AND_OLD_PIN_REQUIRED)
					&& (this.step == Step.UNDEFINED)) {
				// We check if the PIN is compliant for correct PIN or renewal
				// of PIN
				if (!isCompliantPIN(newPIN)) {
					throw new CodeloginInvalidDataException(
							"New PIN defined is not compliant, check the PIN's requisites");
				} else if (!isCorrectPIN(oldPIN, true)) {
					throw new CodeloginInvalidDataException(
							"Old PIN is not correct");
				} else {
					// Reset the delay between retries
					delayMultiplier = 1;

					// An empty new PIN removes the password through updateIdentity instead of
					// changing it.
					if (newPIN.length() == 0) {
						SecretStore.requireInstance().updateIdentity(alias);
						password = null;
					}
					if (newPIN.length() > 0) {
						this.password = newPIN;
						SecretStore.requireInstance().changePassword(alias,
								newPIN);
					}

					codeloginResult = Result.OK;
					this.result = codeloginResult;
				}
			}
		} catch (Exception e) {
			throw new CodeloginException(e);
		}
		return codeloginResult;

	}

	/**
	 * Get the minimum length of the PIN defined by the alias.
	 */
	public final int getPINMinimumLength() {
		// This requires a non-null alias. It returns 0 when the policy needs no PIN.
		return this.alias.getPolicy().isEnabled() ? this.alias.getPolicy()
				.getMinLength() : 0;
	}

	/**
	 * Tells whether the alias requires a high-security PIN.
	 */
	public final boolean isHighSecurityPIN() {
		return this.alias.getPolicy().isEnabled() ? this.alias.getPolicy()
				.isRequireCheck() : false;
	}

	/**
	 * Checks if the PIN to check is compliant with the policies of this alias.
	 * 
	 * @param PINToCheck
	 */
	public final boolean isCompliantPIN(String PINToCheck) {
		// When no PIN is required, any PIN is compliant, including an empty one.
		if (this.alias == null) {
			return false;
		} else if (this.alias.getPolicy().isEnabled()) {
			PasswordInfo passwordInfo = new PasswordInfo(PINToCheck);
			return this.alias.getPolicy().meetsRequirements(passwordInfo);
		} else {
			return true;
		}
	}

	/**
	 * This method returns whether the identity must be protected by a PIN.
	 * 
	 * @return true if the identity needs to have a PIN set, false otherwise.
	 */
	public final boolean mustBePINProtected() {
		return this.alias == null ? false : this.alias.getPolicy()
				.isEnabled();
	}

	/**
	 * Checks if the PIN to check matches to the alias/identity PIN.
	 * 
	 * @param PINToCheck
	 *            PIN to check
	 * @throws CodeloginException
	 */
	public final boolean isCorrectPIN(String PINToCheck)
			throws CodeloginException {
		// The public check doubles the retry delay after a wrong PIN and resets it after a right one.
		return isCorrectPIN(PINToCheck, true);
	}

	protected final boolean isCorrectPIN(String PINToCheck, boolean activeRetry)
			throws CodeloginException {
		try {
			// This sleeps 250 ms times the static multiplier, which all results share. After each
			// wrong PIN the sleeps run 250, 500, 1000 ms and so on until a correct PIN resets it.
			Thread.sleep(delayMultiplier * 250L);
			// A null alias is reported as wrong only after the sleep.
			boolean correct = (this.alias == null) ? false : SecretStore
					.requireInstance().isAliasRegistered(
							this.alias.getAliasName(), PINToCheck);
			if (activeRetry) {
				delayMultiplier = correct ? 1 : delayMultiplier << 1;
			}
			return correct;
		} catch (Exception e) {
			throw new CodeloginException(
					"Error while checking if password is correct or not. Reason: "
							+ e);
		}
	}

	/* Getters for internal use */
	protected final AliasInfo getAlias() {
		return this.alias;
	}

	protected final IdentityInfo getIdentity() {
		return this.identity;
	}

	public final CodeloginSession getSession() {
		// The session is exposed only while the result is SESSION_CREATED.
		return (this.result != Result.SESSION_CREATED) ? null : session;
	}

	protected final String getPassword() {
		return this.password;
	}
}
