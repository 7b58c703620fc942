/*
 * Runs one authentication attempt over a SecureServerChannel and turns its outcome into a
 * CodeloginResult. When the server allows sessions, run starts the channel's workers, wraps the
 * channel in an authenticated session, hands that session to the workers and returns it. Otherwise
 * it closes the channel and returns a plain OK result without a session. On any failure the
 * channel is closed before the exception leaves.
 */
package com.valrabex.codelogin.api;

import java.net.URL;

final class AuthenticateService {

    private String challenge;
    private URL webServer;
    private String remoteIdentity;
    private IdentityInfo identity;
    private SecureServerChannel channel;
    private CodeloginInfo config;

    protected AuthenticateService(CodeloginInfo config,
            SecureServerChannel channel, String challenge,
            URL webServer, String identity,
            IdentityInfo currentIdentity) {
        this.channel = channel;
        this.config = config;
        this.challenge = challenge;
        this.webServer = webServer;
        this.remoteIdentity = identity;
        this.identity = currentIdentity;
    }

    protected final CodeloginResult run() throws Exception {
        try {

            CodeloginResult codeloginResult;

            if (channel.authenticate(config,
                    challenge, webServer,
                    remoteIdentity, identity) == SecureServerChannel.SERVER_TYPE.SESSION_ALLOWED) {

                CodeloginLogger.d("CodeloginAPI", "AuthenticateService"
                        + " - run: Server allows sessions");

                // Must run before dispatchSession, which skips workers that are still null, so
                // swapping the two calls would leave both workers without a session.
                channel.startListening();

                CodeloginLogger.d("CodeloginAPI", "AuthenticateService"
                        + " - run: Remote listening initated");

                // Set the current session
                CodeloginSession session = new CodeloginSession(CodeloginSession.Status.AUTHENTICATED_AND_CHANNEL_OPENED, channel);

                // Inform both channels about this session
                channel.dispatchSession(session);

                codeloginResult = new CodeloginResult(CodeloginResult.Result.SESSION_CREATED,
                        CodeloginResult.Step.AUTHENTICATE,
                        config.getCurrentAlias(), session);
            } else {

                CodeloginLogger.d("CodeloginAPI", "AuthenticateService"
                        + " - run: Server DOESN'T allow sessions");

                channel.close();
                // Nulling the field lets the catch blocks below skip a second close if building
                // the result then fails.
                channel = null;

                codeloginResult = new CodeloginResult(CodeloginResult.Result.OK,
                        CodeloginResult.Step.AUTHENTICATE,
                        config.getCurrentAlias());

            }

            return codeloginResult;
        } catch (AuthenticationException e) {
            if (channel != null) {
                channel.close();
            }
            channel = null;
            // Authentication failures leave as a plain Exception whose message carries only the
            // server URL and the original message.
            throw new Exception("Authentication against webServer "
                    + webServer.toString() + " failed! Reason: " + e.getMessage());

        } catch (Exception e) {
            if (channel != null) {
                channel.close();
            }
            channel = null;
            throw e;
        }
    }
}
