/*
 * Checks, without a server, the rules that SDK classes enforce on their own. It covers how scanned
 * codes are typed by field count, what PasswordPolicy, IdentityInfo and CodeloginResult accept as
 * a PIN, the bounds of CodeloginCustomConfiguration, and how AuthMessage, RequestMessage and
 * ResponseMessage build and parse their texts. Refusals go through refused, which accepts any
 * exception.
 */
package com.valrabex.codelogin.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrabex.codelogin.api.CodeloginScannedCode.Type;

import java.util.EnumSet;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The rules the SDK rests on: code layouts, PIN policy, configuration bounds and message
 * layouts.
 */
public class RulesTest {

	private static CodeloginScannedCode code(String text) throws Exception {
		return new CodeloginScannedCode(CodeloginScannedCode.Code.QR_CODE, text);
	}

	/**
	 * Any exception counts as a refusal, so these checks cannot tell one cause from another; a
	 * call that returns fails the test.
	 */
	private static void refused(Callable<?> call) {
		try {
			call.call();
			fail("accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void scannedCodesByFieldCount() throws Exception {
		CodeloginScannedCode shortCode = code("7f000001abcd1234");
		assertEquals(EnumSet.of(Type.AUTHENTICATION_TYPE_1), shortCode.getType());
		assertEquals("127.0.0.1", shortCode.getIP());
		assertEquals("abcd1234", shortCode.getChallenge());

		// Two fields fit both a registration and a login, so both types are set, and the server
		// identity is the URL's host without its port.
		CodeloginScannedCode two = code("https://login.example:8443/auth|chall");
		assertEquals(EnumSet.of(Type.REGISTRATION_TYPE_1, Type.AUTHENTICATION_TYPE_2), two.getType());
		assertEquals("https://login.example:8443/auth", two.getConfigurationURL());
		assertEquals("login.example", two.getSecureServerIdentity());
		assertEquals("chall", two.getOTT());

		// Three fields are configuration URL, PIN and OTT.
		CodeloginScannedCode three = code("https://conf.example/c|4321|ott");
		assertEquals(EnumSet.of(Type.REGISTRATION_TYPE_2), three.getType());
		assertEquals("4321", three.getPIN());

		// Seven fields are PIN, trusted server URL, a field not read here, trusted server
		// identity, OTT, sp0 and sp1.
		CodeloginScannedCode seven = code("9876|https://ts.example/ts|data|ts.example|ott|aa|bb");
		assertEquals(EnumSet.of(Type.REGISTRATION_TYPE_3), seven.getType());
		assertEquals("9876", seven.getPIN());
		assertEquals("https://ts.example/ts", seven.getTrustedServerURL().toString());
		assertEquals("ts.example", seven.getTrustedServerIdentity());
		assertEquals("aa", seven.getSp0());
		assertEquals("bb", seven.getSp1());

		// Six fields are the seven without the leading PIN, so getPIN is null.
		CodeloginScannedCode six = code("https://ts.example/ts|data|ts.example|ott|aa|bb");
		assertEquals(EnumSet.of(Type.REGISTRATION_TYPE_4), six.getType());
		assertNull(six.getPIN());
		assertEquals("ott", six.getOTT());
		// The three-field layout carries no trusted server URL.
		assertNull(three.getTrustedServerURL());

		// Refused: five fields, a first field that is not a URL, a 12-character short code, and
		// null.
		refused(() -> code("https://a.example|b|c|d|e"));
		refused(() -> code("not a url at all|ott"));
		refused(() -> code("7f000001abcd"));
		refused(() -> code(null));
	}

	@Test
	public void pinPolicyRules() throws Exception {
		// As the assertions here and in pinRulesOfResult show, a 1 in the first field turns the
		// PIN on, the fourth field, 6, is the minimum length, and the last is a
		// semicolon-separated host list.
		PasswordPolicy policy = new PasswordPolicy(new String[] { "1", "1", "1", "6", "0", "a.example;b.example" });
		// ab12$x passes with six characters and ab12$ fails on length; ab1234 fails although it is
		// six long, so the policy asks more than length, and having no PIN fails too.
		assertTrue(policy.meetsRequirements(new PasswordInfo("ab12$x")));
		assertFalse(policy.meetsRequirements(new PasswordInfo("ab12$")));
		assertFalse(policy.meetsRequirements(new PasswordInfo("ab1234")));
		assertFalse(policy.meetsRequirements(new PasswordInfo()));
		// A listed host is allowed only with nonSubst true, and an unlisted one is refused even
		// then.
		assertTrue(policy.isAllowed("b.example", true));
		assertFalse(policy.isAllowed("b.example", false));
		assertFalse(policy.isAllowed("c.example", true));

		// With 0 in the first field no PIN is asked, so having no PIN meets the policy and an
		// unlisted host is allowed.
		PasswordPolicy open = new PasswordPolicy(new String[] { "0", "0", "0", "4", "0" });
		assertTrue(open.meetsRequirements(new PasswordInfo()));
		assertTrue(open.isAllowed("c.example", false));
		// Four fields are refused while five are accepted.
		refused(() -> new PasswordPolicy(new String[] { "1", "0", "0", "4" }));

		// isSecretValid is true while the enabled policy is unmet: true with no PIN, false once a
		// compliant PIN is recorded, and false under a policy that asks for no PIN.
		IdentityInfo identity = new IdentityInfo("e", "u", null, null, policy, new PasswordInfo());
		assertTrue(identity.isSecretValid(policy));
		identity.updatePasswordInfo(new PasswordInfo("ab12$x"));
		assertFalse(identity.isSecretValid(policy));
		assertFalse(identity.isSecretValid(open));
	}

	@Test
	public void pinRulesOfResult() throws Exception {
		PasswordPolicy policy = new PasswordPolicy(new String[] { "1", "1", "0", "6", "0" });
		// The result reads its PIN rules from the alias's policy: on, minimum 6, high security, so
		// 123456 is refused although long enough.
		CodeloginResult result = new CodeloginResult(CodeloginResult.Result.PIN_TO_BE_ESTABLISHED,
				CodeloginResult.Step.UNDEFINED, new AliasInfo("secretID", policy, new PasswordInfo()));
		assertTrue(result.mustBePINProtected());
		assertEquals(6, result.getPINMinimumLength());
		assertTrue(result.isHighSecurityPIN());
		assertTrue(result.isCompliantPIN("ab12$x"));
		assertFalse(result.isCompliantPIN("123456"));

		CodeloginResult open = new CodeloginResult(CodeloginResult.Result.OK, CodeloginResult.Step.UNDEFINED,
				new AliasInfo("secretID", new PasswordPolicy(new String[] { "0", "1", "0", "6", "0" }), new PasswordInfo()));
		// With the PIN off, the minimum length reads 0 and even an empty PIN complies, though the
		// policy lists 6.
		assertEquals(0, open.getPINMinimumLength());
		assertFalse(open.isHighSecurityPIN());
		assertTrue(open.isCompliantPIN(""));

		// Without alias info no PIN is compliant or correct.
		CodeloginResult none = new CodeloginResult(CodeloginResult.Result.OK, CodeloginResult.Step.UNDEFINED, null);
		assertFalse(none.isCompliantPIN("1234"));
		long start = System.currentTimeMillis();
		assertFalse(none.isCorrectPIN("1234"));
		long first = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		assertFalse(none.isCorrectPIN("1234"));
		long second = System.currentTimeMillis() - start;
		// Each wrong check waits, and the wait doubles: at least 250 ms the first time and at
		// least 500 the second.
		assertTrue(first >= 250 && second >= 2 * 250 && second > first);
	}

	@Test
	public void configurationBounds() throws Exception {
		// Each setter returns the value it stored and refuses values out of range, and a working
		// value is set back after each group because the configuration is static.
		assertEquals(3600, CodeloginCustomConfiguration.setOffsetTimeWhenUpdatingSecret(3600));
		assertEquals(3600, CodeloginCustomConfiguration.getOffsetTimeWhenUpdatingSecret());
		// 3599 and 2678401 fall just outside: one second under an hour, and one second over 31
		// days of 86400 seconds.
		refused(() -> CodeloginCustomConfiguration.setOffsetTimeWhenUpdatingSecret(3599));
		refused(() -> CodeloginCustomConfiguration.setOffsetTimeWhenUpdatingSecret(2678401));
		CodeloginCustomConfiguration.setOffsetTimeWhenUpdatingSecret(86400);

		assertEquals(60000, CodeloginCustomConfiguration.setCommunicationTimeoutWhenConnecting(60000));
		// 3999 ms is refused as a connect timeout, and the earlier 60000 stays stored.
		refused(() -> CodeloginCustomConfiguration.setCommunicationTimeoutWhenConnecting(3999));
		assertEquals(60000, CodeloginCustomConfiguration.getCommunicationTimeoutWhenConnecting());
		CodeloginCustomConfiguration.setCommunicationTimeoutWhenConnecting(30000);

		assertEquals(3000, CodeloginCustomConfiguration.setCommunicationTimeoutWhenReceiving(3000));
		// 60001 ms is over the receive limit.
		refused(() -> CodeloginCustomConfiguration.setCommunicationTimeoutWhenReceiving(60001));
		CodeloginCustomConfiguration.setCommunicationTimeoutWhenReceiving(60000);

		assertEquals(30000, CodeloginCustomConfiguration.setCommunicationTimeoutWhenReceivingInUpdate(30000));
		// 999 ms is under the limit for receiving during an update.
		refused(() -> CodeloginCustomConfiguration.setCommunicationTimeoutWhenReceivingInUpdate(999));
		CodeloginCustomConfiguration.setCommunicationTimeoutWhenReceivingInUpdate(20000);

		assertEquals(2.5f, CodeloginCustomConfiguration.setCommunicationTimeoutIncreaseFactor(2.5f), 0f);
		// A factor below 1, here 0.9, is refused.
		refused(() -> CodeloginCustomConfiguration.setCommunicationTimeoutIncreaseFactor(0.9f));
		CodeloginCustomConfiguration.setCommunicationTimeoutIncreaseFactor(1.5f);
	}

	@Test
	public void protocolMessageLayouts() throws Exception {
		// Messages are fields closed by bars, and lists inside a field are closed by #, so
		// createNeg pads id to id### and NEG_FIN writes u#0#1#.
		assertEquals("IDE_PTC|a|b|1.0.10|", AuthMessage.createIde("a", "b", "1.0.10").toString());
		assertEquals("NEG_PTC|id###|1.0.10|", AuthMessage.createNeg("id", "1.0.10").toString());
		assertEquals("NEG_FIN|chall|u#0#1#|", AuthMessage.createNegList("chall", new String[] { "u", "0", "1" }).toString());
		assertEquals("INT_RSP|RESP_TINPUT~7~abc~|", AuthMessage.createInt(ResponseMessage.createTextInputResponse("7", "abc").toString()).toString());
		// FIN_PTC is the one layout here without a trailing bar.
		assertEquals("FIN_PTC", AuthMessage.createFin().toString());

		// Parsing names each field by message type: # lists come back as String arrays and single
		// values as strings.
		AuthMessage sec = AuthMessage.parse("SEC_RSP|1|entity|user|h#|d#0#1#|1#0#0#4#0#|");
		assertTrue(sec.isResponse());
		assertEquals("SEC", sec.getType());
		assertEquals("user", sec.getValue("identity0"));
		assertArrayEquals(new String[] { "h" }, (String[]) sec.getValue("ibe_identity0"));
		assertArrayEquals(new String[] { "d", "0", "1" }, (String[]) sec.getValue("ibe_secret0"));
		assertEquals("0", AuthMessage.parse("REN_RSP|0|").getValue("num_identities"));
		assertArrayEquals(new String[] { "a", "0", "1" }, (String[]) AuthMessage.parse("NEG_RSP|a#0#1#|1.0.10|").getValue("ibe_calculation"));
		assertEquals("204", AuthMessage.parse("AUT_RSP|done|204|").getValue("ret_code"));
		assertEquals("bad", AuthMessage.parse("ERR|bad|").getValue("error_msg"));
		AuthMessage form = AuthMessage.parse("INT_PTC|REQ_INFO~id~text~|");
		assertEquals("REQ_INFO~id~text~", form.getValue("other_msg"));
		// An unknown type or suffix is refused.
		refused(() -> AuthMessage.parse("XYZ_RSP|a|"));
		refused(() -> AuthMessage.parse("IDE_ABC|a|"));

		String text = "REQ_TINPUT~id~Your code~numeric~8~4~";
		RequestMessage input = RequestMessage.parse(text);
		assertTrue(input.isTextInputRequest());
		// Request parameters are read by byte key: 64 gives the first number after the data type,
		// 8, and 63 the second, 4.
		assertEquals("8", input.getParam((byte) 64));
		assertEquals("4", input.getParam((byte) 63));
		// Parsing and printing give back the same text.
		assertEquals(text, input.toString());
		assertTrue(RequestMessage.parse("REQ_BINPUT~id~Sure?~OK~CANCEL~").isBinaryInputRequest());
		assertEquals("REQ_CLOSE", RequestMessage.parse("REQ_CLOSE~bye~").getRequestType());
		// An unknown request type parses to null rather than throwing, while a known type with too
		// few fields throws.
		assertNull(RequestMessage.parse("REQ_OTHER~x~"));
		refused(() -> RequestMessage.parse("REQ_TINPUT~id~"));

		// A response is type, field id and value, each closed by ~.
		assertEquals("RESP_BINPUT~id~false~", ResponseMessage.createBinaryInputResponse("id", "false").toString());
		assertEquals("RESP_CANCELLED~id~Delete~", ResponseMessage.createCancelledResponse("id", "Delete").toString());
	}
}
