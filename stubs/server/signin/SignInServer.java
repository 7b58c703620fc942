package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sign-in servers the SDK talks to: the trusted server (registration, secret
 * update), the authentication web server (login, sessions with forms) and their plain HTTP
 * configuration and challenge endpoints. One process, one identity (vts.example) and one master
 * secret s, derived from the public parameters it serves: sP = s P.
 * <p>
 * Its pairing algebra is that of the libibenative stand-in: a point stands for the number
 * x mod r, and a pairing is a product mod r. It keys each client's exchange by a JSESSIONID
 * cookie, answers every request with one line, and checks each client signature it is sent.
 */
public final class SignInServer {

	public static final String IDENTITY = "vts.example";
	public static final String TS_URL = "https://vts.example/codeloginVTS/ts/index";
	public static final String AUTH_URL = "https://vts.example/auth";
	public static final String CONFIGURATION_URL = "http://vts.example/configuration";
	public static final String CHALLENGE_URL = "http://vts.example/challenge";
	/** The public parameters that SettingsActivity's activation codes carry */
	public static final String SP0 = "36679e0787eedae37b919ced178224db3fe7819e8a0f25c6a2021cbd70491d3ad3b682d66cbc6c06e9daae97800714c6e9415cffb31007882fd81eab4b111960";
	public static final String SP1 = "44f2004b0b37f4ea2e27c7da6483feb3ff6bc3d3b20e83e0c6673c3fc90d75e87434f5a1d6e773c9e93fc7b54f3a6dd50c3ad9a66ce645af8ae197867b3bc11f";
	/** No PIN asked */
	public static final String NO_PIN = "0#0#0#0#0#";
	/** A PIN of 4 characters or more */
	public static final String PIN_OF_4 = "1#0#0#4#0#";

	private static final BigInteger R = new BigInteger("8000000000000000000000000000000000020001", 16);
	private static final BigInteger TP = new BigInteger(
			"8e03de3293660275063d1c96b7b4a9f447f692eb118a08b58564d16af5365a20df4f2ad361076bf4f7d6daca16c0d92fe1e2f92913f9223b5f8bbb0507882f8", 16).mod(R);
	private static final BigInteger PP = TP.multiply(TP).mod(R);
	private static final BigInteger TSP = new BigInteger(SP0, 16).mod(R);
	private static final BigInteger S = TSP.multiply(TP.modInverse(R)).mod(R);
	private static final String VERSION = "1.0.10";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accountsByCode = new ConcurrentHashMap<>();
	private final Map<String, Account> accountsByUser = new ConcurrentHashMap<>();
	private final Map<String, Exchange> exchanges = new ConcurrentHashMap<>();
	private final Set<String> challenges = ConcurrentHashMap.newKeySet();
	private final List<String> forms = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean sessions;
	private HttpServer http;
	private HttpsServer https;

	private static final class Account {
		String code;
		String entity;
		String user;
		String policy;
		BigInteger ibeIdentity;
		int issued;
	}

	/** What the server knows of one client's exchange */
	private static final class Exchange {
		byte[] key;
		BigInteger client;
		String prefix;
		String binding;
		boolean awaitingAnswer;
		final Deque<String> forms = new ArrayDeque<String>();
	}

	/**
	 * Issues an identity to whoever registers with this activation code and PIN (or OTP).
	 *
	 * @param policy the identity's password policy, as '#'-separated items
	 * @return the user id of the identity
	 */
	public String allow(String code, String pin, String policy) {
		Account account = new Account();
		account.code = code + "|" + pin;
		account.entity = "Bratetec";
		account.user = "user-" + code;
		account.policy = policy;
		accountsByCode.put(account.code, account);
		accountsByUser.put(account.user, account);
		return account.user;
	}

	/** The user's identity is renewed no more */
	public void revoke(String user) {
		accountsByCode.remove(accountsByUser.remove(user).code);
	}

	/** A new login challenge, as a login page shows it */
	public String challenge() {
		String challenge = String.format("%08x", random.nextInt());
		challenges.add(challenge);
		return challenge;
	}

	/** Whether a login opens a session, in which the server sends its forms */
	public void allowSessions(boolean allow) {
		sessions = allow;
	}

	/** A form request (REQ_...) that each session is sent, in order */
	public void addForm(String request) {
		forms.add(request);
	}

	/** The form answers (RESP_...) received */
	public List<String> answers() {
		return answers;
	}

	public void start(int httpPort, int httpsPort, String keyStore, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keys.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::protocol);
			server.createContext("/configuration", exchange -> respond(exchange, configuration()));
			server.createContext("/challenge", exchange -> respond(exchange, "{\"challenge\": \"" + challenge() + "\"}"));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private static String configuration() {
		return "{\"" + IDENTITY + "\": {\"status\": \"ok\", \"response-type\": \"registration-type-1\", \"ts-url\": \""
				+ TS_URL + "\", \"ts-id\": \"" + IDENTITY + "\", \"sp0\": \"" + SP0 + "\", \"sp1\": \"" + SP1
				+ "\", \"authModules\": {\"@items\": [{\"auth-id\": \"" + IDENTITY + "\", \"auth-url\": \"" + AUTH_URL
				+ "\", \"auth-url-challenge\": \"" + CHALLENGE_URL + "\"}]}}}";
	}

	private void protocol(HttpExchange http) throws IOException {
		String reply;
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = http.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int at = pair.indexOf('=');
				if (at > 0) {
					query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
				}
			}
			Exchange exchange = exchangeOf(http);
			if ("WAITING_DATA".equals(query.get("requestType"))) {
				reply = nextForm(exchange);
			} else {
				byte[] data = Base64.getDecoder().decode(query.get("data"));
				reply = handle(exchange, new String(exchange.key == null ? data : aes(exchange.key, Cipher.DECRYPT_MODE, data),
						StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply = "ERROR|" + e;
		}
		respond(http, reply);
	}

	private Exchange exchangeOf(HttpExchange http) {
		String cookie = String.valueOf(http.getRequestHeaders().getFirst("Cookie"));
		int at = cookie.indexOf("JSESSIONID=");
		Exchange exchange = at < 0 ? null : exchanges.get(cookie.substring(at + 11).split(";")[0].trim());
		if (exchange == null) {
			String id = new BigInteger(64, random).toString(16);
			exchange = new Exchange();
			exchanges.put(id, exchange);
			http.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		}
		return exchange;
	}

	private String handle(Exchange exchange, String message) throws Exception {
		String[] fields = message.split("\\|");
		if (message.startsWith("IDE_PTC|")) {
			// The server signs the client's key C with k: m = kP, w = (C + m s) / k; both then
			// share k C
			BigInteger clientKey = new BigInteger(fields[1], 16).mod(R);
			BigInteger k = randomNumber();
			BigInteger m = k.multiply(TP).mod(R);
			BigInteger w = clientKey.add(m.multiply(S)).multiply(k.modInverse(R)).mod(R);
			String reply = data(null, "IDE_RSP|" + m.toString(16) + "|" + w.toString(16) + "|" + VERSION + "|");
			exchange.key = aesKey(k.multiply(clientKey).mod(R).toString(16) + "0" + "1");
			return reply;
		}
		if (message.startsWith("SEC_PTC|")) {
			return data(exchange.key, "SEC_RSP|" + identity(accountsByCode.get(fields[1] + "|" + fields[2])));
		}
		if (message.startsWith("NEG_PTC|")) {
			exchange.client = new BigInteger(fields[1].replace("#", ""), 16);
			String nonce = randomNumber().toString(16);
			exchange.prefix = hex(Arrays.copyOf(sha256(nonce + "0" + "1"), 4));
			return data(null, "NEG_RSP|" + nonce + "#0#1#|" + VERSION + "|");
		}
		if (message.startsWith("NEG_FIN|")) {
			// U = x (s + H(identity)) P, so e(U, P / (s + H(identity))) = x e(P, P)
			exchange.binding = fields[1];
			BigInteger u = new BigInteger(fields[2].split("#")[0], 16).mod(R);
			BigInteger secret = TP.multiply(S.add(hash(IDENTITY)).modInverse(R)).mod(R);
			exchange.key = aesKey(u.multiply(secret).mod(R).toString(16) + "0");
			return "WAITING_DATA";
		}
		if (message.startsWith("REN_PTC|")) {
			Account account = accountsByUser.get(fields[4]);
			if (!fields[1].equals(exchange.prefix) || !signed(exchange, fields[6])) {
				return "ERROR|The renewal is not signed by the identity";
			}
			return data(exchange.key, "REN_RSP|" + identity(account == null || !account.ibeIdentity.equals(exchange.client) ? null : account));
		}
		if (message.startsWith("AUT_PTC|")) {
			Account account = accountsByUser.get(fields[4]);
			if (!challenges.remove(fields[1]) || !fields[1].equals(exchange.binding) || account == null
					|| !account.ibeIdentity.equals(exchange.client) || !signed(exchange, fields[6])) {
				return "ERROR|Not authenticated";
			}
			if (sessions) {
				exchange.forms.addAll(forms);
			}
			return data(exchange.key, "AUT_RSP|Authenticated|" + (sessions ? "200" : "204") + "|");
		}
		if (message.startsWith("INT_RSP|")) {
			answers.add(fields[1]);
			exchange.awaitingAnswer = false;
			return "WAITING_DATA";
		}
		if (message.startsWith("FIN_PTC")) {
			return "WAITING_DATA";
		}
		return "ERROR|Unexpected message";
	}

	/** The next form of a session; one that asks an answer holds back the rest until it comes */
	private String nextForm(Exchange exchange) throws Exception {
		synchronized (exchange) {
			if (exchange.awaitingAnswer || exchange.forms.isEmpty()) {
				return "WAITING_DATA";
			}
			String form = exchange.forms.poll();
			exchange.awaitingAnswer = form.startsWith("REQ_TINPUT") || form.startsWith("REQ_BINPUT");
			return data(exchange.key, "INT_PTC|" + form + "|");
		}
	}

	/** The identity fields of SEC_RSP and REN_RSP, with a new secret; none for no account */
	private String identity(Account account) {
		if (account == null) {
			return "0|";
		}
		account.ibeIdentity = hash(account.user + "#" + (++account.issued));
		BigInteger secret = TP.multiply(S.add(account.ibeIdentity).modInverse(R)).mod(R);
		return "1|" + account.entity + "|" + account.user + "|" + account.ibeIdentity.toString(16) + "#|"
				+ secret.toString(16) + "#0#1#|" + account.policy + "|";
	}

	/**
	 * Checks a signature hash#v# of the exchange's binding by the client's identity h:
	 * e(v, sP + h P) / e(P, P)^hash must be the commitment that the hash covers.
	 */
	private boolean signed(Exchange exchange, String signature) {
		String[] parts = signature.split("#");
		BigInteger hash = new BigInteger(parts[0], 16);
		BigInteger q = TSP.add(exchange.client.multiply(TP)).mod(R);
		BigInteger commitment = new BigInteger(parts[1], 16).multiply(q).subtract(hash.multiply(PP)).mod(R);
		return hash.equals(hash(exchange.binding + commitment.toString(16) + "0"));
	}

	private BigInteger randomNumber() {
		BigInteger value;
		do {
			value = new BigInteger(159, random);
		} while (value.signum() == 0);
		return value;
	}

	/** SHA-1, its first 159 bits */
	private static BigInteger hash(String text) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))).shiftRight(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha256(String text) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	/** The client's AES key and IV: SHA-256 of the shared text, then 3 rounds of SHA-256 */
	private static byte[] aesKey(String shared) throws Exception {
		byte[] seed = sha256(shared);
		byte[] first = Arrays.copyOf(seed, 16);
		byte[] second = Arrays.copyOfRange(seed, 16, 32);
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (int i = 0; i < 3; i++) {
			digest.update(first);
			first = digest.digest(second);
		}
		return first;
	}

	private static byte[] aes(byte[] key, int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
		return cipher.doFinal(data);
	}

	/** A DATA line, its payload encrypted under key unless that is null */
	private static String data(byte[] key, String payload) throws Exception {
		byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
		return "DATA|" + Base64.getEncoder().encodeToString(key == null ? bytes : aes(key, Cipher.ENCRYPT_MODE, bytes));
	}

	/** One line, with its line end */
	private static void respond(HttpExchange exchange, String reply) throws IOException {
		byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Serves on 127.0.0.1, HTTP on port 80 and HTTPS on 443 with the key store of -Dvts.keyStore
	 * (password changeit). It accepts the activation codes and PINs of -Dvts.accept=code:pin,...;
	 * a login challenge is printed.
	 */
	public static void main(String[] args) throws Exception {
		SignInServer server = new SignInServer();
		for (String pair : System.getProperty("vts.accept", "").split(",")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] parts = pair.split(":", 2);
			System.out.println("Accepting activation code " + parts[0] + " with PIN " + parts[1] + " as "
					+ server.allow(parts[0], parts[1], NO_PIN));
		}
		server.start(80, 443, System.getProperty("vts.keyStore", "target/tls/server.p12"), "changeit".toCharArray());
		System.out.println("Serving " + IDENTITY + "; a login challenge: " + server.challenge());
	}
}
