/*
 * Client side of a challenge-based login handshake with a remote server, carried over an
 * HttpConnector. requestChallenge fetches a challenge string from a JSON endpoint. authenticate
 * then connects and exchanges a clear NEG negotiation, checks the server against the identity's
 * policy, and sends the AUT message encrypted with an AES provider built from the
 * challenge-response numbers, reporting whether a session may follow. That provider is kept in a
 * field and shared with the two workers that startListening creates on the same connector, so
 * authenticate must succeed first, and dispatchSession, addListener and sendField rely on those
 * workers. stopListen interrupts the workers, and close also closes the connector.
 */
package com.valrabex.codelogin.api;

import com.cedarsoftware.util.io.JsonReader;
import com.valrabex.codelogin.ibenative.IBESecurityProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

final class SecureServerChannel {

    // Attributes
    private boolean stopped = false;
    /**
     * Null until authenticate reaches the AES step; startListening hands whatever it holds to both
     * workers.
     */
    private ISecurityProvider securityProvider;
    private ChannelWorker receiver;
    private ChannelWorker sender;
    /**
     * Matched as a substring of the AUT response's ret_code, so "204" and any code containing it
     * mean no session.
     */
    private String notAllowedCode = "204";

    public enum SERVER_TYPE {

        SESSION_NOT_ALLOWED, SESSION_ALLOWED
    }

    /**
     * Only the connector-taking constructor is reachable from other classes; this one leaves the
     * connector null.
     */
    private SecureServerChannel() {
    }

    protected SecureServerChannel(HttpConnector connector) {
        this.connector = connector;
    }
    private HttpConnector connector;

    /**
     * Any AuthenticationException is rethrown as a new one whose message adds the stack trace
     * text, and every other exception, including UnexpectedMessageException and runtime errors,
     * becomes a plain Exception built the same way; only a policy refusal closes the connector
     * here, otherwise the caller must close it.
     */
    protected final SERVER_TYPE authenticate(CodeloginInfo serverConfig, String challenge,
            URL webServer, String remoteIdentity,
            IdentityInfo currentIdentity) throws Exception {

        try {
            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - authenticate: values received"
                    + "\tchallenge: " + challenge
                    + "\twebServer:" + webServer
                    + "\tremoteIdentity:" + remoteIdentity
                    + "\tIdentityInfo: " + currentIdentity.getUserId());

            // Establish connection with server and share PTC message
            if (serverConfig.isExtendedVersion()) {
                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Extended format");
                // The extended format connects to the full server URI and configures the IBE
                // provider with the two SP values from the config plus the literal "1".
                connector.connect(new URI(webServer.toString()));
                IBESecurityProvider ibeProvider = IBESecurityProvider.getInstance(new IBEPrivateObject());
                ibeProvider.setSP(new String[]{serverConfig.getSp0(), serverConfig.getSp1(), "1"});
                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: SP=[" + serverConfig.getSp0()
                        + ", " + serverConfig.getSp1());
            } else {
                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Standard format");
                URL webserverURL = new URL("http://" + webServer.getHost() + ":" + webServer.getPort());
                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: WebserverURL " + webserverURL);
                connector.connect(webserverURL.getHost(), webserverURL.getPort());
            }

            // Calculate device's identity
            String identity = currentIdentity.getIbeIdentity().toString();
            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - authenticate: Device's identity " + identity);

            // PTC
            AuthMessage ptc = AuthMessage.createNeg(identity, "1.0.10");

            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - authenticate: NEG_PTC '" + ptc.toString() + "'");

            // Send PTC
            connector.send(ptc.toString());

            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - authenticate: Sent NEG_PTC");

            // Receive RSP
            String rsptString = connector.receiveAsString();

            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - authenticate: Received NEG_RSP '" + rsptString + "'");

            // Parse response
            AuthMessage message = AuthMessage.parse(rsptString);

            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - authenticate: NEG_RSP '" + message.toString() + "'");

            // Only a NEG response is accepted; anything else ends the handshake with
            // UnexpectedMessageException.
            if (message.isResponse() && message.getType().equals("NEG")) {
                message.getValue("ibe_calculation");
                String server_version = (String) message.getValue("version");

                // A refusal closes the connector before throwing, and the AuthenticationException
                // catch at the end rewraps the throw.
                if (!serverConfig.getCurrentIdentity().isAllowed(webServer.getHost(),
                        VersionParser.parse(server_version))) {
                    connector.close();
                    throw new AuthenticationException("Error while authenticating "
                            + "against the server: You cannot connect against "
                            + "that server due to policy restrictions");
                }

                // The challenge response is computed from the remote identity passed in by the
                // caller, not from the server reply; its commitment is sent with the challenge in
                // NEG_FIN.
                BigNumberValue challengeData = new BigNumberValue(remoteIdentity);
                ChallengeResponse key = new ChallengeResponse(challengeData);

                // FIN
                ptc = AuthMessage.createNegList(challenge, key.getCommitment());

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: NEG_FIN '" + ptc.toString() + "'");

                connector.send(ptc.toString());

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Sent NEG_FIN");

                // AUT_PTC
                SignedValue builder = new SignedValue(challenge,
                        currentIdentity.getSecretInfo());
                // The AUT message holds the challenge, the secret info's date as epoch
                // milliseconds in decimal, the entity name, user id, IMEI and the challenge
                // signature built above.
                ptc = AuthMessage.createAut(challenge,
                        String.valueOf(currentIdentity.getSecretInfo().getDate().getTime()),
                        currentIdentity.getEntityName(), currentIdentity.getUserId(),
                        serverConfig.getImei(),
                        builder.toString());

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: AUT_PTC '" + ptc.toString() + "'");

                // Get the Core Key
                String coreKey = key.getPowNumbers()[0].concat(key.getPowNumbers()[1]);

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Calculated security key");

                // Get another AES encryption/decryption
                securityProvider = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding",
                        CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", coreKey));

                // Send AUT_PTC
                connector.send(ptc.toString(), securityProvider);

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Sent AUT_PTC");

                // Receive AUT_RSP
                String autRsptString = connector.receiveAsString(securityProvider);

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Sent AUT_RSP '" + autRsptString);

                // Parse response
                AuthMessage autMessage = AuthMessage.parse(autRsptString);

                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: Sent AUT_RSP '" + autMessage.toString());

                if (autMessage.isResponse() && autMessage.getType().equals("AUT")) {
                    String retCode = (String) autMessage.getValue("ret_code");
                    CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                            + " - authenticate: Returned code is " + retCode);
                    // For example ret_code "204" sends FIN and returns SESSION_NOT_ALLOWED, while
                    // "200" returns SESSION_ALLOWED; a missing ret_code makes contains throw
                    // NullPointerException, which the generic catch turns into a plain Exception.
                    if (retCode.contains(notAllowedCode)) {
                        // Session not allowed
                        CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                                + " - authenticate: Session is not allowed");
                        AuthMessage finPtc = AuthMessage.createFin();
                        CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                                + " - authenticate: FIN_PTC '" + finPtc.toString() + "'");

                        connector.send(finPtc.toString(), securityProvider);
                        CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                                + " - authenticate: Sent FIN_PTC");
                        return SERVER_TYPE.SESSION_NOT_ALLOWED;
                    } else {
                        // Session allowed
                        CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                                + " - authenticate: Session is allowed");
                        // The connector stays open because startListening reuses it for the
                        // session workers.
                        return SERVER_TYPE.SESSION_ALLOWED;
                    }
                } else {
                    // Unexpected message
                    CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                            + " - authenticate: The message received is not the expected");
                    throw new UnexpectedMessageException("The message received"
                            + " is not the expected");
                }
            } else {
                // Bad clear message
                CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                        + " - authenticate: The message received is not the expected");
                throw new UnexpectedMessageException("The message received"
                        + " is not the expected");
            }
        } catch (AuthenticationException e) {
            throw new AuthenticationException("Error in authentication."
                    + " Reason " + e.getMessage() + ". "
                    + "Stacktrace: " + CodeloginUtils.stackTraceToString(e));
        } catch (Exception e) {
            throw new Exception("Unexpected error while authenticating. Reason: "
                    + e.getMessage() + ". Stacktrace: " + CodeloginUtils.stackTraceToString(e));
        }
    }

    /**
     * Connects to the configured URI, sends an empty message and reads the "challenge" field of
     * the JSON reply; a null or empty challenge, a non-string value failing the cast, or any I/O
     * error is rethrown as a plain Exception naming the URL.
     */
    protected final String requestChallenge(CodeloginInfo serverConfig) throws Exception {
        // Starts empty so the catch can still build its message if getAuthGetChallenge itself
        // throws.
        String urlGetChallenge = "";
        try {
            // Configure the right URL to get the challenge
            urlGetChallenge = serverConfig.getAuthGetChallenge();

            CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                    + " - requestChallenge: URL to request challenge '" + urlGetChallenge + "'");

            // Establish connection with server
            connector.connect(new URI(urlGetChallenge));

            CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                    + " - requestChallenge: Connected");

            // Sending empty message which has no content
            connector.send("");

            CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                    + " - requestChallenge: Requested challenge");

            // Receive challenge response
            String response = connector.receiveAsString();

            CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                    + " - requestChallenge: Challenge received " + response);

            // Parse the JSON response
            Map map = JsonReader.jsonToMaps(response);

            CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                    + " - requestChallenge: Parsed the information to map of values ");

            // Read the value
            String challenge = ((String) map.get("challenge"));

            CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                    + " - requestChallenge: Challenge read '"
                    + challenge + "' from JSON value 'challenge");

            // The challenge is mandatory
            if (challenge == null || challenge.length() == 0) {

                CodeloginLogger.d("CodeloginAPI", "secureServerChannel"
                        + " - requestChallenge: Challenge is empy or null...");
                throw new Exception("Challenge is empty");
            }

            return challenge;
        } catch (Exception e) {
            throw new Exception("Impossible to get the challenge "
                    + "from the authentication module when connecting to URL "
                    + urlGetChallenge + ". Reason " + e);
        }
    }

    /**
     * Starts a receiver and a sender thread on the shared connector, both given the AES provider
     * from authenticate; only the sender also gets the result holder created under the name
     * formsQueue.
     */
    protected final void startListening() {

        // Worker that receives data from the remote server
        receiver = new ChannelWorker(this.connector, this.securityProvider);
        receiver.start();

        CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                + " - initListen: Remote receiver started");

        // Worker that sends data to the remote server
        MessageQueue2<?> formsQueue = CodeloginUtils.createResultHolder("formsQueue");
        sender = new ChannelWorker(this.connector, this.securityProvider, formsQueue);
        sender.start();

        CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                + " - initListen: Remote sender started");
    }

    /**
     * Null workers are skipped, so calling this before startListening drops the session without
     * any error.
     */
    protected final void dispatchSession(CodeloginSession session) {
        // Hard set the Session
        if (sender != null) {
            sender.setSession(session);
        }

        // Hard set the Session
        if (receiver != null) {
            receiver.setSession(session);
        }
    }

    /**
     * Requires startListening first; before that receiver is null and this throws
     * NullPointerException.
     */
    protected final void addListener(CodeloginSessionListener listener) {
        receiver.setListener(listener);
    }

    /**
     * Like addListener, this needs startListening to have run, since sender is null until then.
     */
    protected final void sendField(CodeloginField field) throws Exception {
        sender.submitField(field);
    }

    protected final void stopListen() {

        // The stopped flag makes this act only once; later calls return at once. The connector is
        // left open for close to handle.
        if (!stopped) {

            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - stopListen(): Killing threads");

            stopped = true;
            // Tell the workers to stop
            if (receiver != null) {
                receiver.interrupt();
            }

            if (sender != null) {
                sender.interrupt();
            }
        }
    }

    protected final void close() {
        try {

            CodeloginLogger.d("CodeloginAPI", "SecureServerChannel"
                    + " - close: Closing connections");

            // Interrupts only workers not already interrupted, then closes the connector; an
            // IOException from closing is swallowed, so close never throws it.
            if (receiver != null && receiver.isInterrupted() != true) {
                receiver.interrupt();
            }
            if (sender != null && sender.isInterrupted() != true) {
                sender.interrupt();
            }
            connector.close();
        } catch (IOException e) {
            // Ignored
        }
    }
}
