package com.ralrotia.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The stored password's encoding (Base64 of its UTF-8 bytes); an empty value stays empty.
 */
public class PasswordCipher {
	public static String encrypt(String password) {
		// NO_WRAP keeps the result on one line, and decrypt must use the same flag. A null
		// password throws.
		return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decrypt(String stored) {
		return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
