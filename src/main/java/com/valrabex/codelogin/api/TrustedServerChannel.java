/*
 * Talks to the trusted server over an HttpConnector to fetch configuration, register a user and
 * renew an identity. retrieveAdditionalData fills a CodeloginInfo from the server's JSON; identify
 * and update read that info to choose how to connect. Both run a plain opening exchange, derive an
 * AES cipher from values produced during it, send the rest encrypted, end with a FIN message and
 * close the channel. The cipher is held in the securityProvider field and replaced on each
 * identify or update call.
 */
package com.valrabex.codelogin.api;

import com.cedarsoftware.util.io.JsonObject;
import com.cedarsoftware.util.io.JsonReader;
import com.valrabex.codelogin.ibenative.IBESecurityProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class TrustedServerChannel {
	/** HttpConnector channel for talking to shadowserver. */
	private HttpConnector channel;
	/** Security provider specific for this object. */
	private ISecurityProvider securityProvider;

	protected TrustedServerChannel(final HttpConnector channel) {
		this.channel = channel;
	}

	/**
	 * Fetches configuration from the given URL and marks the info as extended so identify and
	 * update connect by URI; any failure, including a malformed reply, is rethrown as a plain
	 * Exception carrying the cause's text.
	 */
	protected final void retrieveAdditionalData(final CodeloginInfo codeloginInfo, final String urlOfTheTrustedServerToGetTheInfo) throws Exception {
		try {
			channel.connect(new URI(urlOfTheTrustedServerToGetTheInfo));
			// An empty body is sent as the request; the reply is read unencrypted and the channel
			// closed before parsing.
			channel.send("");
			final String responseTs = channel.receiveAsString();
			channel.close();
			CodeloginLogger.d("CodeloginAPI", "TrustedServerChannel - retrieveAdditionalData: got configuration data from '" + urlOfTheTrustedServerToGetTheInfo + "'");

			// Iterates to the end of the top-level map so only its last value is used; an empty
			// map leaves it null and the status lookup then throws, surfacing through the catch.
			final Iterator<?> tempIte = JsonReader.jsonToMaps(responseTs).values().iterator();
			Object lastValue = null;
			while(tempIte.hasNext()) {
				lastValue = tempIte.next();
			}
			final JsonObject jsonObject = (JsonObject) lastValue;

			String tsUrl;
			String tsId;
			String[] authUrl;
			String[] authId;
			String[] authGetChallengeUrl;
			String sp0;
			String sp1;

			if (((String) jsonObject.get("status")).equalsIgnoreCase("ok")) {
				if (((String) jsonObject.get("response-type")).equalsIgnoreCase("registration-type-1")) {
					tsUrl = (String) jsonObject.get("ts-url");
					tsId = (String) jsonObject.get("ts-id");
					sp0 = (String) jsonObject.get("sp0");
					sp1 = (String) jsonObject.get("sp1");

					final JsonObject authModules = (JsonObject) jsonObject.get("authModules");
					// Each element must be a JSON object holding auth-id, auth-url and
					// auth-url-challenge; the three arrays are filled in parallel by index.
					final Object[] jsonArray = authModules.getArray();
					authId = new String[jsonArray.length];
					authUrl = new String[jsonArray.length];
					authGetChallengeUrl = new String[jsonArray.length];

					for (int i = 0; i < jsonArray.length; i++) {
						authId[i] = (String) ((JsonObject) jsonArray[i]).get("auth-id");
						authUrl[i] = (String) ((JsonObject) jsonArray[i]).get("auth-url");
						authGetChallengeUrl[i] = (String) ((JsonObject) jsonArray[i]).get("auth-url-challenge");
					}
				} else {
					throw new Exception("The data received from the server with additional data it's not the expected response");
				}
			} else {
				throw new Exception("The data received from the server with additional data seems to be with error.");
			}

			codeloginInfo.setTsUrl(tsUrl);
			codeloginInfo.setUrlLogin(tsUrl);
			codeloginInfo.setUrlLogout(tsUrl);
			codeloginInfo.setTsIdentity(tsId);

			CodeloginLogger.d("CodeloginAPI", "TrustedServerChannel - retrieveAdditionalData: Trusted Server URL '" + tsUrl + "'");
			CodeloginLogger.d("CodeloginAPI", "TrustedServerChannel - retrieveAdditionalData: Trusted Server ID '" + tsId + "'");

			// Only the first auth module is kept; an empty authModules array makes index 0 throw,
			// so at least one module is required.
			codeloginInfo.setAuthUrl(authUrl[0]);
			codeloginInfo.setAuthIdentity(authId[0]);
			codeloginInfo.setAuthGetChallenge(authGetChallengeUrl[0]);

			CodeloginLogger.d("CodeloginAPI", "TrustedServerChannel - retrieveAdditionalData: Auth Module URL '" + authUrl[0] + "'");
			CodeloginLogger.d("CodeloginAPI", "TrustedServerChannel - retrieveAdditionalData: Auth Module ID '" + authId[0] + "'");
			CodeloginLogger.d("CodeloginAPI", "TrustedServerChannel - retrieveAdditionalData: Auth Module Get Challenge URL '" + authGetChallengeUrl[0] + "'");

			codeloginInfo.setSp0(sp0);
			codeloginInfo.setSp1(sp1);

			// The same public parameters are stored in codeloginInfo above, so identify and update
			// can set them on the provider again before talking to the server.
			final IBESecurityProvider ibeProvider = IBESecurityProvider.getInstance(new IBEPrivateObject());
			final String[] serverPublicParameters = new String[]{sp0, sp1, "1"};
			// Empaquetar los parametros publicos del servidor
			ibeProvider.setSP(serverPublicParameters);

			codeloginInfo.setExtendedVersion(true);
			codeloginInfo.setBasicConfUrl(urlOfTheTrustedServerToGetTheInfo);
		} catch (final Exception ex) {
			throw new Exception("Impossible to get the authentication module data when connecting to . Reason: " + ex);
		}
	}

	/**
	 * Registers the device and returns the first identity from the SEC reply, or null when the
	 * reply lists none or the server's signature fails to verify.
	 */
	protected final IdentityInfo identify(final CodeloginInfo codeloginInfo, final String accessTicket, final String imsi) throws Exception {
		try {
			CodeloginLogger.i("CodeloginAPI", "TrustedServerChannel - identify: Registering user");
			if (codeloginInfo.isExtendedVersion()) {
				channel.connect(new URI(codeloginInfo.getUrlLogin()));
				final IBESecurityProvider ibeProvider = IBESecurityProvider.getInstance(new IBEPrivateObject());
				final String[] serverPublicParameters = new String[]{codeloginInfo.getSp0(), codeloginInfo.getSp1(), "1"};
				ibeProvider.setSP(serverPublicParameters);
			} else {
				final URL url = new URL("http://" + codeloginInfo.getTsUrl());
				channel.connect(url.getHost(), url.getPort());
			}

			// A fresh key pair per call; its public parts go out in the IDE message and the same
			// signer checks the server's reply.
			final IbeEcdsaSigner cliente = IbeEcdsaSigner.generate();
			final String[] partesClavePublica = cliente.getPublicKeyParts();

			// IDE
			final AuthMessage messageIde = AuthMessage.createIde(partesClavePublica[0], partesClavePublica[1], "1.0.10");
			channel.send(messageIde.toString());

			final AuthMessage messageResp = AuthMessage.parse(channel.receiveAsString());

			// Comprobamos que la respuesta recibida es de tipo IDE y verificamos la
			// firma del servidor.
			IdentityInfo identity = null;
			if (messageResp.isResponse() && messageResp.getType().equals("IDE")) {
				final String x1 = (String) messageResp.getValue("x1");
				final String w = (String) messageResp.getValue("w");
				// x1 and w from the IDE reply must verify against this signer; the AES key then
				// comes from its three scalar results concatenated.
				if (cliente.verify(x1, w)) {
					// AES KEY
					securityProvider = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", cliente.getScalarResult()[0].concat(cliente.getScalarResult()[1]).concat(cliente.getScalarResult()[2])));

					final AuthMessage sec = AuthMessage.createSec(accessTicket, imsi, codeloginInfo.getImei(), "MOVIL Android");
					channel.send(sec.toString(), securityProvider);
					// Respuesta del servidor
					final AuthMessage sresponse = AuthMessage.parse(channel.receiveAsString(securityProvider));
					if (sresponse.isResponse() && sresponse.getType().equals("SEC"))
						identity = parseIdentity(sresponse);
					else
						throw new UnexpectedMessageException("The message received is not the expected");

					// FIN is sent only after a valid SEC reply; an unexpected reply throws before
					// it and the catch closes the channel.
					channel.send(AuthMessage.createFin().toString(), securityProvider);
					channel.close();

					// A response with no identity registers none
					if (identity != null)
						CodeloginLogger.i("CodeloginAPI", "TrustedServerChannel - identify: Registered user [" + identity.getUserId() + "] successfully");
				} else {
					// A failed signature check closes the channel and leaves identity null, so
					// nothing after IDE is sent and the caller receives null rather than an
					// exception.
					channel.close();
				}
			} else {
				throw new UnexpectedMessageException("The message received is not the expected");
			}

			return identity;
		} catch (final UnexpectedMessageException exc) {
			// Closing here covers every failure after connect; an IOException from close is
			// dropped so the original exception is the one rethrown.
			try {
				channel.close();
			} catch (final IOException ignored) {}

			throw exc;
		} catch (final Exception ex) {
			try {
				channel.close();
			} catch (final IOException ignored) {}

			throw ex;
		}
	}

	/**
	 * Renews the given identity and returns the first identity from the REN reply, which is null
	 * when the reply lists none; the identity must carry IBE identity and secret info.
	 */
	protected final IdentityInfo update(final CodeloginInfo codeloginInfo, final IdentityInfo identity) throws Exception {
		String tsId;

		try {
			CodeloginLogger.i("CodeloginAPI", "TrustedServerChannel - update: Updating user [" + identity.getUserId() + "]");

			// tsId seeds the challenge below: the stored trusted server identity for extended
			// info, or the host part of tsUrl otherwise.
			if (codeloginInfo.isExtendedVersion()) {
				channel.connect(new URI(codeloginInfo.getUrlLogin()));
				tsId = codeloginInfo.getTsIdentity();
				final IBESecurityProvider ibeProvider = IBESecurityProvider.getInstance(new IBEPrivateObject());
				final String[] serverPublicParameters = new String[]{codeloginInfo.getSp0(), codeloginInfo.getSp1(), "1"};
				ibeProvider.setSP(serverPublicParameters);
			} else {
				final URL url = new URL("http://" + codeloginInfo.getTsUrl());
				channel.connect(url.getHost(), url.getPort());
				tsId = url.getHost();
			}

			// NEG
			final AuthMessage messageNeg1 = AuthMessage.createNeg(identity.getIbeIdentity().toString(), "1.0.10");
			channel.send(messageNeg1.toString());

			// Comprobamos que la respuesta recibida es de tipo NEG.
			final AuthMessage messageNeg2 = AuthMessage.parse(channel.receiveAsString());

			IdentityInfo updatedIdentity;

			if (messageNeg2.isResponse() && messageNeg2.getType().equals("NEG")) {
				// Obtenemos el PREF
				final String[] ibeCalculo = (String[]) messageNeg2.getValue("ibe_calculation");
				messageNeg2.getValue("version");

				// pref is derived from the ibe_calculation strings in the NEG reply and reused in
				// the commitment, the signature and the REN message.
				final String pref = CodeloginUtils.hashPrefix(ibeCalculo, 4);

				// CHALLENGE
				final BigNumberValue cliente = new BigNumberValue(tsId);
				// The commitment goes out in clear; the AES key later comes from the two pow
				// numbers of this same challenge object.
				final ChallengeResponse clComienzo = new ChallengeResponse(cliente);
				final AuthMessage negCompromiso = AuthMessage.createNegList(pref, clComienzo.getCommitment());
				channel.send(negCompromiso.toString());

				// The signature covers pref using the identity's secret info, whose date is also
				// sent as milliseconds in the REN message.
				final SignedValue firmado = new SignedValue(pref, identity.getSecretInfo());
				final AuthMessage message = AuthMessage.createRen(pref, String.valueOf(identity.getSecretInfo().getDate().getTime()), identity.getEntityName(), identity.getUserId(), codeloginInfo.getImei(), firmado.toString());

				securityProvider = CodeloginUtils.createCipher("AES/CBC/PKCS5Padding", CodeloginUtils.encodeWithAes("AES/CBC/PKCS5Padding", clComienzo.getPowNumbers()[0].concat(clComienzo.getPowNumbers()[1])));
				channel.send(message.toString(), securityProvider);
				// Respuesta del servidor
				final AuthMessage sresponse = AuthMessage.parse(channel.receiveAsString(securityProvider));
				if (sresponse.isResponse() && sresponse.getType().equals("REN"))
					updatedIdentity = parseIdentity(sresponse);
				else
					throw new UnexpectedMessageException("The message received is not the expected");

				channel.send(AuthMessage.createFin().toString(), securityProvider);
				channel.close();

				CodeloginLogger.i("CodeloginAPI", "Updated user [" + identity.getUserId() + "]");
			} else {
				throw new UnexpectedMessageException("The message received is not the expected");
			}

			return updatedIdentity;
		} catch (final Exception ex) {
			try {
				channel.close();
			} catch (final IOException ignored) {}

			throw ex;
		}
	}

	/**
	 * Parses a given message to obtain the identity information included.
	 *
	 * @param message Message holding the identity data.
	 * @return The first identity, or null if the message holds none.
	 */
	private static IdentityInfo parseIdentity(final AuthMessage message) throws NoSuchElementException, UnexpectedMessageException {
		// Reads only index 0, keys being the field name followed by 0, such as entity0; further
		// identities in the message are ignored.
		IdentityInfo identity;
		final String numberOfIdentitiesReceived = (String) message.getValue("num_identities");
		if (!numberOfIdentitiesReceived.equals("0")) {
			final String entity = (String) message.getValue("entity" + 0);
			final String id_usuario = (String) message.getValue("identity" + 0);
			final BigNumberValue challengeData = new BigNumberValue(((String[]) message.getValue("ibe_identity" + 0))[0], (byte) 0);
			final SecretInfo secretInfo = new SecretInfo((String[]) message.getValue("ibe_secret" + 0));
			final PasswordPolicy passwordPolicy = new PasswordPolicy((String[]) message.getValue("policy" + 0));

			identity = new IdentityInfo(entity, id_usuario, challengeData, secretInfo, passwordPolicy, new PasswordInfo());
		} else {
			identity = null;
		}
		return identity;
	}
}
