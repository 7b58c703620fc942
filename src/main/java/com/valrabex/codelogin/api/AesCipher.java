/*
 * Turns a pseudo-key of at least 32 bytes into an AES-128 key and IV, and encrypts or decrypts
 * byte arrays with AES/CBC/PKCS5Padding. The constructor splits the first 32 bytes into two
 * halves. deriveKey then hashes those halves with SHA-256 to fill the key, IV and cipher fields
 * that encrypt and decrypt share. Each call re-initialises that one Cipher with the same key and
 * IV, so one instance must not be used by two threads at once.
 */
package com.valrabex.codelogin.api;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCipher implements ISecurityProvider {

    // Attributes
    private SecretKeySpec key;
    private IvParameterSpec iv;
    private Cipher cipher;
    private int blockSize = 16;

    protected AesCipher(byte[] pPseudoKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {

        // Needs two 16-byte halves; any bytes beyond the first 32 are ignored.
        if (pPseudoKey.length < blockSize * 2) {
            throw new InvalidKeyException("Key is too short");
        }
        byte[] pseudoKey1 = new byte[blockSize];
        byte[] pseudoKey2 = new byte[blockSize];
        System.arraycopy(pPseudoKey, 0, pseudoKey1, 0, blockSize);
        System.arraycopy(pPseudoKey, blockSize, pseudoKey2, 0, blockSize);
        deriveKey(pseudoKey1, pseudoKey2);
    }

    private void deriveKey(byte[] pseudoKey1, byte[] pseudoKey2) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {
        int iterationCount = 3;

        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        // Each of the three rounds hashes pseudoKey1 then pseudoKey2 and replaces pseudoKey1 with
        // the 32-byte digest, so round one hashes 16+16 bytes and the later rounds hash 32+16 =
        // 48.
        for (int i = 0; i < iterationCount; i++) {
            byte[] inputBytes = new byte[pseudoKey1.length + pseudoKey2.length];
            System.arraycopy(pseudoKey1, 0, inputBytes, 0, pseudoKey1.length);
            System.arraycopy(pseudoKey2, 0, inputBytes, pseudoKey1.length, pseudoKey2.length);
            Arrays.fill(pseudoKey1, (byte) 0);
            digester.reset();
            pseudoKey1 = digester.digest(inputBytes);
            Arrays.fill(inputBytes, (byte) 0);
        }

        byte[] aesKey = new byte[blockSize];
        byte[] aesIv = new byte[blockSize];
        // The final digest is split: bytes 0 to 15 become the AES-128 key and bytes 16 to 31 the
        // IV.
        System.arraycopy(pseudoKey1, 0, aesKey, 0, blockSize);
        System.arraycopy(pseudoKey1, blockSize, aesIv, 0, blockSize);
        Arrays.fill(pseudoKey1, ((byte) 0));

        key = new SecretKeySpec(aesKey, "AES");
        iv = new IvParameterSpec(aesIv);
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    @Override
    public final byte[] encrypt(byte[] cleartext) throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        int inputLength = cleartext.length;
        // With PKCS5 padding this rounds up to a whole block: 20 bytes of cleartext give 32, and
        // 32 bytes give 48 because a full padding block is added.
        byte[] encryptedBytes = new byte[cipher.getOutputSize(inputLength)];

        int encryptLength = cipher.update(cleartext, 0, inputLength, encryptedBytes, 0);
        cipher.doFinal(encryptedBytes, encryptLength);

        return encryptedBytes;
    }

    @Override
    public final byte[] decrypt(byte[] ciphertext) throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        int encryptedLength = ciphertext.length;
        byte[] decryptedBytes = new byte[cipher.getOutputSize(encryptedLength)];
        int decryptLength = cipher.update(ciphertext, 0, encryptedLength, decryptedBytes, 0);
        // getOutputSize overestimates here, for example 32 for a 20-byte plaintext, so the update
        // and doFinal counts give the real length used to trim below; a wrong key or damaged input
        // can make doFinal throw BadPaddingException.
        decryptLength += cipher.doFinal(decryptedBytes, decryptLength);
        byte[] output = new byte[decryptLength];
        System.arraycopy(decryptedBytes, 0, output, 0, decryptLength);

        return output;
    }

    protected static byte[] sha256(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            return messageDigest;
        } catch (NoSuchAlgorithmException e1) {
            throw e1;
        } catch (UnsupportedEncodingException e2) {
            throw e2;
        }
    }
}
