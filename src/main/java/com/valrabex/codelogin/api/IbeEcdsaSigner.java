/*
 * Creates a key pair through the native IBE provider and verifies signatures with it. generate
 * multiplies a random secret by the base point P to get the public parts. verify checks a
 * signature against the first part, then multiplies the secret by a point the provider returns.
 * getScalarResult gives that product only after a successful verify and returns null before one.
 */
package com.valrabex.codelogin.api;

import com.valrabex.codelogin.ibenative.IBESecurityProvider;

import java.util.ArrayList;

/**
 * ECDSA signer implementation
 *
 */
final class IbeEcdsaSigner {
	private String secret;
	private String publicKey;
	private String[] publicKeyParts;
	private boolean valid = false;
	private String[] scalarResult;

	/**
	 * Constructor
	 * @param secret
	 * @param publicKeyParts
	 */
	private IbeEcdsaSigner(String secret, String[] publicKeyParts) {
		this.secret = secret;
		this.publicKeyParts = publicKeyParts;
		this.publicKey = publicKeyParts[0];
	}
	
	/**
	 * Creates a new IbeEcdsaSigner
	 * @return
	 */
	protected static IbeEcdsaSigner generate() {
		IBESecurityProvider provider = IBESecurityProvider.getInstance(new IBEPrivateObject());
		String secret = provider.random(159);
		String[] publicParts = provider.escalar(secret, IBESecurityProvider.P());
		return new IbeEcdsaSigner(secret, publicParts);
	}

	/**
	 * Gets de public key parts
	 * @return
	 */
	protected final String[] getPublicKeyParts() {
		// Builds a fresh two-element array, so callers cannot replace entries in the stored parts;
		// any further parts are left out.
		String[] result = {this.publicKeyParts[0], this.publicKeyParts[1]};
		return result;
	}

	/**
	 * Verifies the signature
	 * @param message
	 * @param signature
	 * @return
	 */
	protected final boolean verify(String message, String signature) {
		IBESecurityProvider provider = IBESecurityProvider.getInstance(new IBEPrivateObject());
		ArrayList<Object> result = provider.checkecdsa(message, signature, this.publicKey, IBESecurityProvider.P(), IBESecurityProvider.sP());
		// The provider's list holds the validity flag first and a point second; removing index 0
		// twice takes them in that order.
		this.valid  = (Boolean) result.remove(0);
		String[] partialResult = (String[])result.remove(0);
		// Computed even when the check fails; getScalarResult hides it then.
		this.scalarResult = provider.escalar(this.secret, partialResult);
		return this.valid;
	}
	
	/**
	 * Scalar result of the signature
	 * @return
	 */
	protected final String[] getScalarResult() {
		return this.valid ? this.scalarResult : null;
	}
	

}
