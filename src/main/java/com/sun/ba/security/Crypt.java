/*
 * Encrypts a text into Base64 of a random salt, a random IV and the AES-GCM ciphertext with its
 * tag, and decrypts it back, using an AES key that PBKDF2 derives from the key text and the stored
 * salt. encrypt and decrypt share this layout and the cipher helper, so the constants must be the
 * same on both sides.
 */
package com.sun.ba.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a text with a key text (such as a password) into Base64 text,
 * and back. AES-GCM with a key derived by PBKDF2 from the key text and a
 * random salt; a wrong key fails the authentication tag.
 */
public class Crypt {

    /**
     * SALT and IV count bytes, TAG counts bits (16 bytes), and ROUNDS is the PBKDF2 iteration
     * count.
     */
    private static final int SALT = 16, IV = 12, TAG = 128, ROUNDS = 10000;

    public static String encrypt(String key, String data) {
	try {
	    SecureRandom rnd = new SecureRandom();
	    byte[] salt = new byte[SALT], iv = new byte[IV];
	    rnd.nextBytes(salt);
	    rnd.nextBytes(iv);
	    byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, salt, iv)
		.doFinal(data.getBytes(StandardCharsets.UTF_8));
	    // Example: a 5-byte text gives 21 bytes of ciphertext and tag, so 16 + 12 + 21 = 49 bytes,
	    // or 68 Base64 characters.
	    return Base64.getEncoder().encodeToString(
		ByteBuffer.allocate(SALT + IV + enc.length).put(salt).put(iv).put(enc).array());
	}
	catch (GeneralSecurityException x) {
	    throw new IllegalStateException(x.toString());
	}
    }

    public static String decrypt(String key, String data) throws InvalidKeyException {
	if (data == null)
	    throw new InvalidKeyException();
	try {
	    byte[] in = Base64.getDecoder().decode(data);
	    // Fewer than 44 bytes cannot hold a salt, an IV and a tag.
	    if (in.length < SALT + IV + TAG / 8)
		throw new InvalidKeyException();
	    byte[] salt = new byte[SALT], iv = new byte[IV];
	    // The two gets leave the position at 28, so remaining() is the length of the ciphertext
	    // with its tag.
	    ByteBuffer buf = ByteBuffer.wrap(in).get(salt).get(iv);
	    byte[] plain = cipher(Cipher.DECRYPT_MODE, key, salt, iv)
		.doFinal(in, SALT + IV, buf.remaining());
	    return new String(plain, StandardCharsets.UTF_8);
	}
	catch (GeneralSecurityException | IllegalArgumentException x) {
	    // Malformed Base64 raises IllegalArgumentException, which is reported the same way as a
	    // failed tag check.
	    throw new InvalidKeyException();
	}
    }

    private static Cipher cipher(int mode, String key, byte[] salt, byte[] iv)
	throws GeneralSecurityException {
	// A null key text is treated like an empty one, and the derived key is 128 bits.
	byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
	    .generateSecret(new PBEKeySpec((key == null ? "" : key).toCharArray(), salt, ROUNDS, 128))
	    .getEncoded();
	Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
	c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG, iv));
	return c;
    }
}
