package com.valrabex.codelogin.api;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts byte arrays, for the storage and the server channels.
 */
interface ISecurityProvider {

	public abstract byte[] encrypt(byte[] cleartext) throws GeneralSecurityException;

	public abstract byte[] decrypt(byte[] ciphertext) throws GeneralSecurityException;
}
