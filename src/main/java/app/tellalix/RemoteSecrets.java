/*
 * Encrypts and decrypts short strings with an AES-GCM key kept in the Android Keystore under a
 * fixed alias, and creates that key on first use. encrypt() returns the Base64 IV, a colon, and
 * then the Base64 ciphertext with its tag; decrypt() splits that form apart, and returns an empty
 * string for null or empty input.
 */
package app.tellalix;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class RemoteSecrets {
	private static final String ALIAS =
			"pocket_work_remote_access_v1";

	/**
	 * Synchronized so two first-time callers cannot both find the alias missing and each generate
	 * a key.
	 */
	private static synchronized SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance(
				"AndroidKeyStore");
		store.load(null);
		if (store.containsAlias(ALIAS)) {
			return (SecretKey)store.getKey(ALIAS, null);
		}
		KeyGenerator generator =
				KeyGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_AES,
						"AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(
				ALIAS,
				KeyProperties.PURPOSE_ENCRYPT |
						KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(
						KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(
						KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		return generator.generateKey();
	}

	static String encrypt(String value) throws Exception {
		Cipher cipher = Cipher.getInstance(
				"AES/GCM/NoPadding");
		cipher.init(
				Cipher.ENCRYPT_MODE,
				key());
		return Base64.encodeToString(
				cipher.getIV(),
				Base64.NO_WRAP) + ":" +
				Base64.encodeToString(
						cipher.doFinal(value.getBytes(
								StandardCharsets.UTF_8)),
						Base64.NO_WRAP);
	}

	static String decrypt(String value)
			throws Exception {
		if (value == null || value.isEmpty()) return "";
		// The -1 limit keeps empty parts, so the value must hold exactly one colon; Base64 output
		// never contains one.
		String[] parts = value.split(":", -1);
		if (parts.length != 2) {
			throw new Exception("The saved remote connection could not be read. Enter it again.");
		}
		Cipher cipher = Cipher.getInstance(
				"AES/GCM/NoPadding");
		cipher.init(
				Cipher.DECRYPT_MODE,
				key(),
				new GCMParameterSpec(
						128,
						Base64.decode(
								parts[0],
								Base64.NO_WRAP)));
		// A wrong key or altered text fails the 128-bit tag check in doFinal and throws.
		return new String(
				cipher.doFinal(Base64.decode(
						parts[1],
						Base64.NO_WRAP)),
				StandardCharsets.UTF_8);
	}
}
