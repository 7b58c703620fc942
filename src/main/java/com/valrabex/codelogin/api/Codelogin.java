package com.valrabex.codelogin.api;

import android.content.Context;

import com.valrabex.codelogin.api.exception.CodeloginAuthenticationException;
import com.valrabex.codelogin.api.exception.CodeloginException;
import com.valrabex.codelogin.api.exception.CodeloginInitializationException;
import com.valrabex.codelogin.api.exception.CodeloginRegisterException;
import com.valrabex.codelogin.ibenative.IBESecurityProvider;

import java.net.URL;

/**
 * Provides operations to register, authenticate, etc.
 */
public final class Codelogin {

	public enum Status {
		/**
		 * The module has been successfully configured and you may authenticate
		 * in websites using Codelogin security with this module.
		 * <p>
		 * You can only authenticate or set the PIN if you have the status
		 * REGISTERED, else you will have an error.
		 **/
		REGISTERED,

		/**
		 * The module is not ready. You have to register first.
		 **/
		NOT_REGISTERED
	}

	/** Singleton vars **/
	private static Codelogin instance;
	private Status status;

	private Context context;
	private SecretStore secureStore;

	private Codelogin(Context context) throws CodeloginException {
		this.context = context;
		try {
			this.secureStore = SecretStore.getInstance(context);
			// This runs before the status strings below are read from the store.
			this.secureStore.handleStatus("secretID");
			// If the store reports any string other than these three, status stays null. Every
			// later check against REGISTERED then fails.
			if (this.secureStore.getStatus().equals("new")
					|| this.secureStore.getStatus().equals("not_initialized")) {
				this.status = Status.NOT_REGISTERED;
			} else if (this.secureStore.getStatus().equals("initialized")) {
				this.status = Status.REGISTERED;
			}

		} catch (Exception ex) {
			// Any failure while opening the store is rethrown as an initialization error, with the
			// cause only in the message.
			throw new CodeloginInitializationException(
					"Error while initializing the module, Reason: " + ex);
		}

	}

	/**
	 * This method resolves the status of the Codelogin module. When the module
	 * is registered, the first stored result is returned.
	 * 
	 * @throws CodeloginInitializationException
	 */
	private CodeloginResult resolveStatus()
			throws CodeloginInitializationException {
		// This stays null when the store status matches none of the known strings.
		CodeloginResult codeloginResult = null;

		try {
			if (this.secureStore.getStatus().equals("new")
					|| this.secureStore.getStatus().equals("not_initialized")) {
				this.status = Status.NOT_REGISTERED;
				codeloginResult = new CodeloginResult(
						CodeloginResult.Result.OK,
						CodeloginResult.Step.UNDEFINED, null);
			} else if (this.secureStore.getStatus().equals("initialized")) {
				this.status = Status.REGISTERED;
				// An empty alias result array here throws an index exception, which is rethrown as
				// an initialization error.
				codeloginResult = this.secureStore.listAliasResults()[0];
			}
		} catch (Exception ex) {
			throw new CodeloginInitializationException(
					"Error while initializing the module, Reason: " + ex);
		}
		return codeloginResult;
	}

	/**
	 * This method gets an instance of the Codelogin module, creating it on the
	 * first call. This is the entrance point of Codelogin module.
	 * 
	 * @throws CodeloginException
	 */
	public static Codelogin getInstance(Context context)
			throws CodeloginException {

		// Only the first caller's context is used. Later contexts are ignored until close() clears
		// the instance.
		if (Codelogin.instance == null) {
			Codelogin.instance = new Codelogin(context);
		}

		CodeloginLogger
				.i("CodeloginAPI",
						"CodeloginAPI - getInstance(): version 1.0.10 build "
								+ ApiConstants.getSvnRevision());

		return Codelogin.instance;
	}

	/**
	 * This is for callers that have no Context, such as CodeloginResult.setPIN. It never creates
	 * the module.
	 */
	protected static Codelogin getInstance() throws Exception {
		if (Codelogin.instance == null) {
			throw new Exception("No codelogin module exists!");
		}
		return Codelogin.instance;
	}

	/**
	 * CodeloginResult calls this when a REGISTER step finishes after the PIN is established.
	 */
	protected final void setStatus(Status status) {
		this.status = status;
	}

	public final Status getStatus() {
		return this.status;
	}

	/**
	 * This re-reads the store status. It may return null if that status is unrecognized.
	 */
	public final CodeloginResult initialize() throws CodeloginException {
		CodeloginResult codeloginResult = null;
		try {
			codeloginResult = this.resolveStatus();
		} catch (CodeloginException e) {
			throw e;
		}
		return codeloginResult;
	}

	/**
	 * This method registers a new identity with a scanned registration code.
	 * <p>
	 * Only registration codes of type 2 and 3 carry the OTP, which is taken
	 * from the code itself.
	 * 
	 * @param registerCode
	 * @throws CodeloginException
	 */
	public final CodeloginResult register(CodeloginScannedCode registerCode)
			throws CodeloginException {
		// Only types 2 and 3 carry the OTP. The code's own PIN is passed as the OTP.
		if (registerCode.getType().contains(
				CodeloginScannedCode.Type.REGISTRATION_TYPE_2)
				|| registerCode.getType().contains(
						CodeloginScannedCode.Type.REGISTRATION_TYPE_3)) {
			return this.register(registerCode, registerCode.getPIN());
		} else {
			throw new CodeloginException(
					"There is no OTP in the code received as parameter");
		}
	}

	/**
	 * This method registers a new identity with a scanned registration code and
	 * the given OTP.
	 * 
	 * @param registerCode
	 * @param OTP
	 * @throws CodeloginRegisterException
	 */
	public final CodeloginResult register(CodeloginScannedCode registerCode,
			String OTP) throws CodeloginRegisterException {

		CodeloginResult codeloginResult = null;

		// we validate the data retrived from the QR when registering
		try {
			// Types 1 to 4 are accepted. This rejection is caught just below and rethrown wrapped
			// in a second CodeloginRegisterException.
			if (!(registerCode.getType().contains(
					CodeloginScannedCode.Type.REGISTRATION_TYPE_4)
					|| registerCode
							.getType()
							.contains(
									CodeloginScannedCode.Type.REGISTRATION_TYPE_3)
					|| registerCode
							.getType()
							.contains(
									CodeloginScannedCode.Type.REGISTRATION_TYPE_2) || registerCode
					.getType()
					.contains(
							CodeloginScannedCode.Type.REGISTRATION_TYPE_1))) {
				throw new CodeloginRegisterException(
						"Incorrect registration code");
			}

		} catch (Exception e) {
			throw new CodeloginRegisterException(
					"Cannot initialize the security module. Reason: " + e);
		}

		// Registration needs NOT_REGISTERED. A registered module must be wiped first.
		if (this.status == Status.NOT_REGISTERED) {
			try {
				// Types 1 and 2 fetch a challenge from the configuration URL. Types 3 and 4 pass
				// the code's SP values straight to the security provider.
				if (registerCode.getType().contains(
						CodeloginScannedCode.Type.REGISTRATION_TYPE_1)
						|| registerCode
								.getType()
								.contains(
										CodeloginScannedCode.Type.REGISTRATION_TYPE_2)) {
					this.secureStore
							.processTrustedChallenge(registerCode
									.getConfigurationURL());
				} else {

					IBESecurityProvider.getInstance(new IBEPrivateObject())
							.setSP(new String[] { registerCode.getSp0(),
									registerCode.getSp1(), "1" });
				}

				codeloginResult = this.secureStore.register(registerCode,
						registerCode.getOTT(), OTP);

				// Any other result, such as PIN_TO_BE_ESTABLISHED, keeps NOT_REGISTERED.
				// CodeloginResult.setPIN later sets REGISTERED when the REGISTER step completes.
				if (codeloginResult.getResult() == CodeloginResult.Result.OK) {
					this.status = Status.REGISTERED;
				}
			} catch (Exception e) {
				throw new CodeloginRegisterException(
						"Error registering, make sure your registration information is correct. Reason: "
								+ e);
			}
		} else {
			throw new CodeloginRegisterException(
					"Cannot register if the module is not in status "
							+ Status.NOT_REGISTERED);
		}

		return codeloginResult;
	}

	/**
	 * This method authenticates with a scanned authentication code. The
	 * returned CodeloginResult tells how to continue the process.
	 * 
	 * @param authCode
	 * @throws CodeloginAuthenticationException
	 */
	public final CodeloginResult authenticate(CodeloginScannedCode authCode)
			throws CodeloginAuthenticationException {
		CodeloginResult codeloginResult = null;

		try {
			// Every failure here, including the not-registered case, reaches the caller wrapped in
			// one more CodeloginAuthenticationException.
			if (this.status == Status.REGISTERED) {
				if (authCode.getType().contains(
						CodeloginScannedCode.Type.AUTHENTICATION_TYPE_1)) {
					// The web server is reached over plain HTTP at the code's dotted IP.
					codeloginResult = secureStore.preauthenticateServer(new URL(
							"http://" + authCode.getIP()), authCode.getChallenge(),
							"secretID");
				} else if (authCode
						.getType()
						.contains(
								CodeloginScannedCode.Type.AUTHENTICATION_TYPE_2)) {
					codeloginResult = secureStore
							.preauthenticate(authCode.getSecureServerURL(),
									authCode.getSecureServerIdentity(),
									authCode.getChallenge(), "secretID");
				} else {
					throw new CodeloginAuthenticationException(
							"Cannot process the code given. It's not the expected one!");
				}
			} else {
				throw new CodeloginAuthenticationException(
						"You need to register before authenticating");
			}
		} catch (Exception e) {
			throw new CodeloginAuthenticationException(
					"Error while authenticating. Reason: " + e);
		}
		return codeloginResult;
	}

	/**
	 * Controls the authentication from a push notification.
	 * 
	 * @param notification
	 * @throws CodeloginAuthenticationException
	 */
	public final CodeloginResult authenticate(String notification)
			throws CodeloginAuthenticationException {
		CodeloginResult codeloginResult;

		try {
			CodeloginLogger.d("CodeloginAPI",
					"Codelogin - authenticate: notification received "
							+ notification);
			// The notification text is only logged. The challenge always comes from the store.
			if (this.status == Status.REGISTERED) {
				CodeloginLogger
						.d("CodeloginAPI",
								"Codelogin - authenticate:Requesting challenge");
				String challenge = secureStore.requestChallenge();
				CodeloginLogger
						.d("CodeloginAPI",
								"Codelogin - authenticate: Challenge received "
										+ challenge);
				codeloginResult = secureStore.preauthenticateSecret(challenge,
						"secretID");
			} else {
				throw new CodeloginAuthenticationException(
						"You need to register before authenticating");
			}
		} catch (Exception e) {
			throw new CodeloginAuthenticationException(
					"Error while authenticating. Reason: " + e);
		}
		return codeloginResult;
	}

	/**
	 * This method starts setting or changing the PIN of the registered
	 * identity.
	 * 
	 * @throws CodeloginException
	 */
	public final CodeloginResult setPIN() throws CodeloginException {

		CodeloginResult codeloginResult = null;
		try {
			if (this.status == Status.REGISTERED) {
				// This reads the shared store instance, not this.secureStore.
				codeloginResult = SecretStore.requireInstance().checkPinState();
			} else {
				throw new CodeloginException(
						"Cannot set PIN if the module is not REGISTERED");
			}
		} catch (Exception e) {
			throw new CodeloginException("Error while setting PIN. Reason: "
					+ e);
		}
		return codeloginResult;
	}

	/**
	 * This method removes all the information from the device and leaves it in
	 * not registered state.
	 * 
	 * @throws CodeloginException
	 */
	public final CodeloginResult wipe() throws CodeloginException {
		CodeloginResult codeloginResult = null;
		try {
			// A null status also passes this check, so the store is reset.
			if (this.status != Status.NOT_REGISTERED) {
				codeloginResult = SecretStore.requireInstance().reset();
				this.status = Status.NOT_REGISTERED;
			} else {
				// Wiping an already unregistered module never touches the store.
				codeloginResult = new CodeloginResult(
						CodeloginResult.Result.OK,
						CodeloginResult.Step.UNDEFINED, null);
			}
		} catch (Exception e) {
			throw new CodeloginException(
					"Error while removing all the information from the device. Reason: "
							+ e);
		}

		return codeloginResult;
	}

	/**
	 * Keep this version string in step with the ones logged in getInstance and CodeloginLogger.
	 */
	public final String getVersion() {
		return "1.0.10";
	}

	public final String getBuildNumber() {
		return ApiConstants.getSvnRevision();
	}

	public final String getMaxAndMinResponseTime() {
		return HTTPSecureConnector.getMaxAndMinResponseTime();
	}

	/**
	 * Call this method to start Codelogin logging or stop it.
	 * 
	 * @param enableLog
	 *            true to enable log, false to disable, by default it is
	 *            disabled.
	 */
	public final void enableLog(boolean enableLog) {
		CodeloginLogger.enableLog(enableLog);
	}

	/**
	 * This method closes the current Codelogin object and clears the secret
	 * store.
	 */
	public final void close() {
		// The singleton is cleared first, so the next getInstance(Context) builds a new module.
		// This object still holds its store after close.
		Codelogin.instance = null;
		this.secureStore.clear();
	}

}
