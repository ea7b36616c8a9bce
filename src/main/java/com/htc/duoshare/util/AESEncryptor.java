/*
 * Turns a stored Base64 token back into text: decrypt gets the AES key from secret, decodes the
 * Base64 and runs the cipher, so the key string must be the one the token was made with.
 */
package com.htc.duoshare.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES for the stored tokens: a Base64 text of AES/ECB/PKCS5Padding under the first 16 bytes of SHA-256(key). */
public class AESEncryptor {
	public static String decrypt(String key, String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secret(key));
		// A wrong key or damaged text fails the padding check here, and the exception goes to the
		// caller.
		byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secret(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
