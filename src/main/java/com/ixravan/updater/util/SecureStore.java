/*
 * Encrypts and decrypts a password with AES under a key derived from the machine's MAC address,
 * and wraps the bytes as Base64. An empty or null input maps to an empty string in both
 * directions.
 */
package com.ixravan.updater.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the saved password out of plain sight: AES keyed from this machine's MAC address, as Base64.
 */
public class SecureStore {

	public static String encodePassword(String password) throws GeneralSecurityException, IOException {
		if (StringUtils.isEmpty(password)) {
			return "";
		}

		byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(enc);
	}

	/**
	 * The key comes from the MAC address, so text encoded on one machine decodes with the same key
	 * only where that address is the same. Otherwise doFinal throws or yields other text.
	 */
	public static String decodePassword(String encoded) throws GeneralSecurityException, IOException {
		if (StringUtils.isEmpty(encoded)) {
			return "";
		}

		byte[] dec = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encoded));
		return new String(dec, StandardCharsets.UTF_8);
	}

	/**
	 * One '*' for each character
	 */
	public static String hidePassword(String password) {
		// A null password gives an empty string, since its length counts as 0.
		return StringUtils.repeat('*', StringUtils.length(password));
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException, IOException {
		// SHA-256 gives 32 bytes, and the first 16 of them form a 128-bit AES key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(EnvironmentDetector.getMACAddress().getBytes(StandardCharsets.UTF_8));
		// Only the algorithm is named, so the provider's default mode and padding apply, the same
		// for encoding and decoding.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}
}
