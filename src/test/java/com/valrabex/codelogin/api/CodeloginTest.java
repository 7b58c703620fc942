/*
 * Drives the public SDK under Robolectric against the SignInServer from Servers.vts(). It covers
 * registration with each code layout, PIN setup and unlocking, logins from codes and push
 * messages, interactive sessions, PIN changes, secret renewal, wiping, secure storage and the
 * secure connector. Each test sets up server behaviour through allow, allowSessions, addForm or
 * revoke before the SDK calls that depend on it. restart closes the module and gets it again, so
 * checks after it see only what was stored.
 */
package com.valrabex.codelogin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.valrabex.codelogin.api.exception.CodeloginAuthenticationException;
import com.valrabex.codelogin.api.exception.CodeloginException;
import com.valrabex.codelogin.api.exception.CodeloginRegisterException;

import java.net.URI;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import signin.SignInServer;

/**
 * The SDK as a caller uses it, against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeloginTest {

	/**
	 * The Robolectric application context that every SDK entry point in these tests is given.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeModule() throws Exception {
		// Leaves no open module behind for the next test; close keeps the stored registration, as
		// moduleLifeKeepsStateAcrossClose shows.
		Codelogin.getInstance(context).close();
	}

	/**
	 * Every scanned code in these tests is a QR code made from the given text.
	 */
	private static CodeloginScannedCode code(String text) throws Exception {
		return new CodeloginScannedCode(CodeloginScannedCode.Code.QR_CODE, text);
	}

	private Codelogin restart() throws Exception {
		// Closing and getting the module again acts as an app restart.
		Codelogin.getInstance(context).close();
		return Codelogin.getInstance(context);
	}

	/** After a restart the module asks the PIN, refuses the wrong one and opens with the right one */
	private void assertUnlocksOnlyWith(String wrong, String right) throws Exception {
		// A registered module with a PIN comes back PIN_REQUIRED after restart, and the result
		// object is what takes the PIN.
		CodeloginResult locked = restart().initialize();
		assertEquals(CodeloginResult.Result.PIN_REQUIRED, locked.getResult());
		// Each wrong try is timed to check that the wait before refusing grows.
		long[] waits = new long[2];
		for (int i = 0; i < 2; i++) {
			long start = System.currentTimeMillis();
			try {
				locked.setPIN(wrong);
				fail("PIN " + wrong + " unlocked");
			} catch (CodeloginException expected) {
			}
			waits[i] = System.currentTimeMillis() - start;
		}
		// With waits of 250 and 500 ms, as RulesTest asserts for isCorrectPIN, the gap is 250,
		// above the 200 ms demanded here.
		assertTrue("a wrong PIN doubles the wait", waits[1] - waits[0] >= 200);
		// The right PIN must still open after two wrong ones.
		assertEquals(CodeloginResult.Result.OK, locked.setPIN(right));
	}

	/** Registers with a 7-field code for a pair the server accepts with the given policy */
	private CodeloginResult register(String code, String policy) throws Exception {
		// The server accepts only the code and PIN pair it was told about, and the 7-field code
		// carries the same PIN 1234, so the two must agree.
		Servers.vts().allow(code, "1234", policy);
		return Codelogin.getInstance(context).register(code(Servers.sevenFields("1234", code)));
	}

	/**
	 * Checks version, build number and the log switch first, then that a registration survives a
	 * restart.
	 */
	@Test
	public void moduleLifeKeepsStateAcrossClose() throws Exception {
		Codelogin codelogin = Codelogin.getInstance(context);
		assertEquals(Codelogin.Status.NOT_REGISTERED, codelogin.getStatus());
		assertEquals(CodeloginResult.Result.OK, codelogin.initialize().getResult());
		assertEquals("1.0.10", codelogin.getVersion());
		assertEquals("1010", codelogin.getBuildNumber());
		codelogin.enableLog(true);
		assertTrue(CodeloginLogger.isEnabled());
		// Logging is a process-wide flag, so it is switched back off for later tests.
		codelogin.enableLog(false);

		assertEquals(CodeloginResult.Result.OK, register("life", SignInServer.NO_PIN).getResult());
		// After a registration has talked to the server, response times read as Max n Min n.
		assertTrue(codelogin.getMaxAndMinResponseTime().matches("Max \\d+ Min \\d+"));
		codelogin = restart();
		// REGISTERED after restart shows that close kept the stored identity.
		assertEquals(Codelogin.Status.REGISTERED, codelogin.getStatus());
		assertEquals(CodeloginResult.Result.OK, codelogin.initialize().getResult());
	}

	/**
	 * Registers with the 7-, 6-, 3- and 2-field layouts in turn, wiping between them because a
	 * registered module refuses a second registration.
	 */
	@Test
	public void registersWithEachCodeLayout() throws Exception {
		SignInServer vts = Servers.vts();
		Codelogin codelogin = Codelogin.getInstance(context);
		assertEquals(CodeloginResult.Result.OK, register("seven", SignInServer.NO_PIN).getResult());
		assertEquals(Codelogin.Status.REGISTERED, codelogin.getStatus());
		codelogin.wipe();

		vts.allow("six", "otp6", SignInServer.NO_PIN);
		// A 7-field code built with PIN x starts with x|, so dropping two characters leaves the
		// 6-field layout without a PIN; the OTP otp6 then comes as a separate argument.
		String six = Servers.sevenFields("x", "six").substring(2);
		assertEquals(CodeloginResult.Result.OK, codelogin.register(code(six), "otp6").getResult());
		codelogin.wipe();

		vts.allow("three", "5678", SignInServer.NO_PIN);
		// The 3-field layout is configuration URL, PIN and code; registering fills CodeloginInfo
		// with the server's URLs, identities and sp values.
		assertEquals(CodeloginResult.Result.OK,
				codelogin.register(code(SignInServer.CONFIGURATION_URL + "|5678|three")).getResult());
		CodeloginInfo info = CodeloginInfo.getInstance(context);
		assertEquals(SignInServer.TS_URL, info.getTsUrl());
		assertEquals(SignInServer.IDENTITY, info.getTsIdentity());
		assertEquals(SignInServer.AUTH_URL, info.getAuthUrl());
		assertEquals(SignInServer.IDENTITY, info.getAuthIdentity());
		assertEquals(SignInServer.CHALLENGE_URL, info.getAuthGetChallenge());
		assertEquals(SignInServer.SP0, info.getSp0());
		assertEquals(SignInServer.SP1, info.getSp1());
		codelogin.wipe();

		vts.allow("two", "otp2", SignInServer.NO_PIN);
		// The 2-field layout holds only URL and code, so the OTP is passed beside it.
		assertEquals(CodeloginResult.Result.OK,
				codelogin.register(code(SignInServer.CONFIGURATION_URL + "|two"), "otp2").getResult());
		// The last registration must also survive a restart.
		assertEquals(Codelogin.Status.REGISTERED, restart().getStatus());
		assertEquals(SignInServer.AUTH_URL, CodeloginInfo.getInstance(context).getAuthUrl());
	}

	/**
	 * A refused registration must leave the module unregistered, which is checked after four
	 * refusals.
	 */
	@Test
	public void registrationRefusals() throws Exception {
		Codelogin codelogin = Codelogin.getInstance(context);
		try {
			// Without a second argument the 2- and 6-field layouts carry no OTP and are refused.
			codelogin.register(code(SignInServer.CONFIGURATION_URL + "|two"));
			fail("a 2-field code carries no OTP");
		} catch (CodeloginException expected) {
		}
		try {
			codelogin.register(code(Servers.sevenFields("x", "six").substring(2)));
			fail("a 6-field code carries no OTP");
		} catch (CodeloginException expected) {
		}
		try {
			// A 16-character code without bars is the short authentication layout, so register
			// refuses it even with an OTP.
			codelogin.register(code("7f0000010000abcd"), "1234");
			fail("an authentication code registers nothing");
		} catch (CodeloginRegisterException expected) {
		}
		try {
			// The server was never told to allow unknown, so it refuses the pair.
			codelogin.register(code(Servers.sevenFields("1234", "unknown")));
			fail("the server refuses this pair");
		} catch (CodeloginRegisterException expected) {
		}
		assertEquals(Codelogin.Status.NOT_REGISTERED, codelogin.getStatus());

		register("twice", SignInServer.NO_PIN);
		try {
			// A second registration is refused even with the same allowed pair.
			register("twice", SignInServer.NO_PIN);
			fail("a registered module registers no more");
		} catch (CodeloginRegisterException expected) {
		}
	}

	/**
	 * A policy that asks for a PIN leaves registration unfinished, and status stays NOT_REGISTERED
	 * until setPIN succeeds on the returned result.
	 */
	@Test
	public void pinIsEstablishedThenAskedAfterRestart() throws Exception {
		CodeloginResult result = register("pin", SignInServer.PIN_OF_4);
		assertEquals(CodeloginResult.Result.PIN_TO_BE_ESTABLISHED, result.getResult());
		assertEquals(Codelogin.Status.NOT_REGISTERED, Codelogin.getInstance(context).getStatus());
		try {
			// Two characters fall short of the policy's four.
			result.setPIN("12");
			fail("the policy asks 4 characters");
		} catch (CodeloginException expected) {
		}
		assertEquals(CodeloginResult.Result.OK, result.setPIN("4321"));
		assertEquals(Codelogin.Status.REGISTERED, Codelogin.getInstance(context).getStatus());

		// After restart the new PIN must be asked for, and 9999 refused.
		assertUnlocksOnlyWith("9999", "4321");
	}

	/**
	 * Each login takes a fresh challenge from the server; an unregistered module, an unknown
	 * challenge and a registration code are all refused.
	 */
	@Test
	public void authenticatesWithScannedCodes() throws Exception {
		SignInServer vts = Servers.vts();
		Codelogin codelogin = Codelogin.getInstance(context);
		try {
			codelogin.authenticate(code(SignInServer.AUTH_URL + "|" + vts.challenge()));
			fail("not registered");
		} catch (CodeloginAuthenticationException expected) {
		}
		register("login", SignInServer.NO_PIN);
		// With sessions off, a finished login returns OK rather than SESSION_CREATED.
		vts.allowSessions(false);
		assertEquals(CodeloginResult.Result.OK,
				codelogin.authenticate(code(SignInServer.AUTH_URL + "|" + vts.challenge())).getResult());
		assertEquals(CodeloginResult.Result.OK, codelogin.authenticate(code("7f000001" + vts.challenge())).getResult());
		try {
			// The server never issued 00000000 as a challenge, so it refuses the login.
			codelogin.authenticate(code(SignInServer.AUTH_URL + "|" + "00000000"));
			fail("the server issued no such challenge");
		} catch (CodeloginAuthenticationException expected) {
		}
		try {
			codelogin.authenticate(code(SignInServer.CONFIGURATION_URL + "|5678|three"));
			fail("a registration code logs in nowhere");
		} catch (CodeloginAuthenticationException expected) {
		}
	}

	/**
	 * After restart the module is locked, so the login stops at PIN_REQUIRED and finishes through
	 * setPIN on its result.
	 */
	@Test
	public void pinProtectedLoginFinishesWithPin() throws Exception {
		SignInServer vts = Servers.vts();
		vts.allowSessions(false);
		register("pinlogin", SignInServer.PIN_OF_4).setPIN("4321");
		CodeloginResult result = restart().authenticate(code(SignInServer.AUTH_URL + "|" + vts.challenge()));
		assertEquals(CodeloginResult.Result.PIN_REQUIRED, result.getResult());
		assertEquals(CodeloginResult.Result.OK, result.setPIN("4321"));
	}

	/**
	 * A login can start from a push message text instead of a scanned code, here after registering
	 * with the 3-field layout.
	 */
	@Test
	public void authenticatesFromPushNotification() throws Exception {
		SignInServer vts = Servers.vts();
		vts.allowSessions(false);
		vts.allow("push", "5678", SignInServer.NO_PIN);
		Codelogin codelogin = Codelogin.getInstance(context);
		codelogin.register(code(SignInServer.CONFIGURATION_URL + "|5678|push"));
		assertEquals(CodeloginResult.Result.OK, codelogin.authenticate("login requested").getResult());
	}

	/**
	 * Runs one interactive session from its first form to its close and checks what reaches the
	 * listener, the server and the log.
	 */
	@Test
	public void sessionDeliversFormsAndSendsAnswers() throws Exception {
		SignInServer vts = Servers.vts();
		register("session", SignInServer.NO_PIN);
		// Forms are queued in the order the session delivers them: a numeric input with 8 and 2 as
		// lengths, an OK/CANCEL choice, a text input, an info, a delete and a close.
		vts.addForm("REQ_TINPUT~amount~How much?~numeric~8~2~");
		vts.addForm("REQ_BINPUT~confirm~Pay now?~OK~CANCEL~");
		vts.addForm("REQ_TINPUT~note~A note~alphanumeric~20~0~");
		vts.addForm("REQ_INFO~done~Paid~");
		vts.addForm("REQ_DELETE~done~");
		vts.addForm("REQ_CLOSE~bye~");
		// Sessions are allowed only around the two logins, and the finally turns them off even
		// when a login throws.
		vts.allowSessions(true);
		// Logging is on so the check below can show that an entered value never reaches the log.
		CodeloginLogger.enableLog(true);
		CodeloginResult result;
		CodeloginSession other;
		try {
			other = Codelogin.getInstance(context).authenticate(code(SignInServer.AUTH_URL + "|" + vts.challenge())).getSession();
			result = Codelogin.getInstance(context).authenticate(code(SignInServer.AUTH_URL + "|" + vts.challenge()));
		} finally {
			vts.allowSessions(false);
		}
		// Closing one session leaves the other open
		other.closeSession();
		assertEquals(CodeloginResult.Result.SESSION_CREATED, result.getResult());
		CodeloginSession session = result.getSession();
		// Callbacks arrive on other threads, so events go through a blocking queue: each form as
		// its first field, the other callbacks as marker strings or the exception.
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		session.registerSessionListener(new CodeloginSessionListener() {
			public void onNewForm(CodeloginForm form) {
				events.add(form.getFields().get(0));
			}

			public void onClearForm() {
				events.add("clear");
			}

			public void onCloseForm() {
				events.add("close form");
			}

			public void onFinishedForms() {
				events.add("finished");
			}

			public void onCloseSession(boolean action) {
				events.add("close session");
			}

			public void onException(CodeloginException exception) {
				events.add(exception);
			}
		});

		// A 20-second poll turns a missing event into null and a failed test instead of a hang.
		CodeloginFieldInputText amount = (CodeloginFieldInputText) events.poll(20, TimeUnit.SECONDS);
		assertEquals("amount", amount.getName());
		assertEquals("How much?", amount.getMessage());
		assertEquals(CodeloginFieldInputText.InputTextDataType.NUMERIC, amount.getDataType());
		assertNotNull(amount.formName);
		// The form's 8 and 2 come back as maximum and minimum length.
		assertEquals(2, amount.getMinLength());
		assertEquals(8, amount.getMaxLength());
		assertTrue(amount.setValue("125"));
		// The answer is sent as RESP_TINPUT~amount~125~, which is checked below among the server's
		// answers.
		session.submitField(amount);

		CodeloginFieldOption confirm = (CodeloginFieldOption) events.poll(20, TimeUnit.SECONDS);
		assertEquals(CodeloginFieldOption.OptionType.OK_CANCEL, confirm.getOption());
		confirm.setOptionClicked(CodeloginFieldOption.OptionClicked.OK);
		session.submitField(confirm);

		CodeloginFieldInputText note = (CodeloginFieldInputText) events.poll(20, TimeUnit.SECONDS);
		// A deleted field is answered as cancelled, with Delete as the value.
		note.fieldToBeDeleted();
		session.submitField(note);

		CodeloginFieldInfo info = (CodeloginFieldInfo) events.poll(20, TimeUnit.SECONDS);
		assertEquals("Paid", info.getMessage());
		// The REQ_DELETE form reaches the listener as onClearForm.
		assertEquals("clear", events.poll(20, TimeUnit.SECONDS));
		// Each is told from a thread of its own, so either may come first
		assertEquals(new HashSet<Object>(Arrays.asList("close form", "close session")),
				new HashSet<Object>(Arrays.asList(events.poll(20, TimeUnit.SECONDS), events.poll(20, TimeUnit.SECONDS))));
		assertTrue(vts.answers().contains("RESP_TINPUT~amount~125~"));
		// An OK click is sent as true.
		assertTrue(vts.answers().contains("RESP_BINPUT~confirm~true~"));
		assertTrue(vts.answers().contains("RESP_CANCELLED~note~Delete~"));
		// No log line may hold the answered value, even with logging on.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains("amount~125"));
		}
		CodeloginLogger.enableLog(false);
		// closeSession must leave the session CLOSED.
		session.closeSession();
		assertEquals(CodeloginSession.Status.CLOSED, session.getStatus());
	}

	/**
	 * setPIN with no arguments asks only for a new PIN while none is set, and for the new and the
	 * old PIN once one is.
	 */
	@Test
	public void changesPin() throws Exception {
		register("change", SignInServer.NO_PIN);
		Codelogin codelogin = Codelogin.getInstance(context);
		CodeloginResult result = codelogin.setPIN();
		assertEquals(CodeloginResult.Result.PIN_TO_BE_ESTABLISHED, result.getResult());
		assertEquals(CodeloginResult.Result.OK, result.setPIN("1234"));

		result = codelogin.setPIN();
		assertEquals(CodeloginResult.Result.NEW_AND_OLD_PIN_REQUIRED, result.getResult());
		try {
			result.setNewAndOldPIN("5678", "0000");
			fail("wrong old PIN");
		} catch (CodeloginException expected) {
		}
		// The wrong old PIN doubled the wait, so even the right one now takes at least 500 ms,
		// twice the 250 ms base that RulesTest asserts.
		long start = System.currentTimeMillis();
		assertEquals(CodeloginResult.Result.OK, result.setNewAndOldPIN("5678", "1234"));
		assertTrue("a wrong old PIN doubles the wait", System.currentTimeMillis() - start >= 500);
		start = System.currentTimeMillis();
		// Three right checks must take under 1500 ms: at 250 ms each they take 750, while waits
		// still doubling from 500 would take 3500.
		for (int i = 0; i < 3; i++) {
			assertTrue(result.isCorrectPIN("5678"));
		}
		assertTrue("a right PIN keeps the shortest wait", System.currentTimeMillis() - start < 1500);

		// After restart the old PIN 1234 no longer unlocks.
		assertUnlocksOnlyWith("1234", "5678");

		result = Codelogin.getInstance(context).setPIN();
		// An empty new PIN removes the PIN, so the next restart initializes without one.
		assertEquals(CodeloginResult.Result.OK, result.setNewAndOldPIN("", "5678"));
		assertEquals(CodeloginResult.Result.OK, restart().initialize().getResult());
	}

	/**
	 * initialize after restart renews the secret: same user name, a new IBE identity, and storage
	 * holds the new one. Once the server revokes the user, initialize reports SECRET_REVOKED and
	 * the module is unregistered.
	 */
	@Test
	public void initializeUpdatesExpiredSecretUntilRevoked() throws Exception {
		SignInServer vts = Servers.vts();
		CodeloginResult registered = register("update", SignInServer.NO_PIN);
		String user = registered.getIdentityName();

		CodeloginResult updated = restart().initialize();
		assertEquals(CodeloginResult.Result.OK, updated.getResult());
		assertEquals(user, updated.getIdentityName());
		String stored = CodeloginInfo.getInstance(context).getCurrentIdentity().getIbeIdentity().getValue();
		assertEquals(updated.getIdentity().getIbeIdentity().getValue(), stored);
		assertNotEquals(registered.getIdentity().getIbeIdentity().getValue(), stored);

		vts.revoke(user);
		assertEquals(CodeloginResult.Result.SECRET_REVOKED, restart().initialize().getResult());
		assertEquals(Codelogin.Status.NOT_REGISTERED, restart().getStatus());
	}

	/**
	 * wipe succeeds even on an unregistered module, and afterwards the same code and PIN can
	 * register again.
	 */
	@Test
	public void wipeUnregisters() throws Exception {
		Codelogin codelogin = Codelogin.getInstance(context);
		assertEquals(CodeloginResult.Result.OK, codelogin.wipe().getResult());
		register("wipe", SignInServer.NO_PIN);
		assertEquals(CodeloginResult.Result.OK, codelogin.wipe().getResult());
		assertEquals(Codelogin.Status.NOT_REGISTERED, codelogin.getStatus());
		assertEquals(Codelogin.Status.NOT_REGISTERED, restart().getStatus());
		assertEquals(CodeloginResult.Result.OK, register("wipe", SignInServer.NO_PIN).getResult());
	}

	/**
	 * Storage needs the protected provider before any put, and entries under the identity prefix
	 * are read through the private provider too.
	 */
	@Test
	public void secureStorageKeepsValuesUnderTheirProviders() throws Exception {
		SecureStorage storage = SecureStorage.getInstance(context);
		try {
			storage.put(StorageKeys.tsUrlKey, "x");
			fail("no protected provider yet");
		} catch (ApiException expected) {
		}
		storage.setProtectedProvider(CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", "device")));
		storage.setPrivateProvider(CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", "pin")));
		storage.put(StorageKeys.tsUrlKey, "first");
		storage.put(StorageKeys.tsUrlKey, "second");
		storage.put(StorageKeys.identityKeyPrefix + "alias", "identity");
		assertEquals("second", storage.get(StorageKeys.tsUrlKey));
		assertEquals("identity", storage.get(StorageKeys.identityKeyPrefix + "alias"));
		// A lookup by the bare prefix finds the entry stored as prefix plus alias.
		assertEquals("identity", storage.get(StorageKeys.identityKeyPrefix));
		// A key that was never put reads as null, not as an error.
		assertNull(storage.get(StorageKeys.sp0Key));

		// With another private provider the identity entry no longer decrypts, and a name that is
		// not a storage key is refused outright.
		storage.setPrivateProvider(CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", "other")));
		try {
			storage.get(StorageKeys.identityKeyPrefix + "alias");
			fail("another PIN opens no identity");
		} catch (InvalidKeyException expected) {
		}
		try {
			storage.get("UNKNOWN");
			fail("not a storage key");
		} catch (InvalidKeyException expected) {
		}

		// A status stored before any alias or flag
		storage.put(StorageKeys.statusKey, "new");
		// With only a status stored, CodeloginInfo finds no aliases and no extended-version flag.
		CodeloginInfo info = CodeloginInfo.getInstance(context);
		assertNull(info.getAliases());
		assertFalse(info.isExtendedVersion());
		// Storage and CodeloginInfo are cleared and released so their state does not reach later
		// tests.
		storage.clearAll();
		info.release();
	}

	/**
	 * The secure connector sends raw bytes, and the server reads them as the UTF-8 text of a NEG
	 * message and answers NEG_RSP.
	 */
	@Test
	public void secureConnectorSendsBytesAsTheirText() throws Exception {
		Servers.vts();
		HTTPSecureConnector connector = new HTTPSecureConnector(30000, 30000);
		connector.connect(new URI(SignInServer.AUTH_URL));
		connector.send(AuthMessage.createNeg("ab", "1.0.10").toString().getBytes("UTF-8"));
		assertTrue(connector.receiveAsString().startsWith("NEG_RSP|"));
		connector.close();
	}
}
