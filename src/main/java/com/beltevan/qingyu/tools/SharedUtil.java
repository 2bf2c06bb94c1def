/*
 * Stores string, boolean and int values in a SharedPreferences file, committing each write on its
 * own, and stores strings encrypted with AES/CBC through commitAESInfo, which getAESInfo reverses.
 * Both AES methods build their Cipher through cipher(), whose key is the same on every call. They
 * share one stored layout: the 16 IV bytes, then the cipher text, all as one Base64 string without
 * line breaks.
 */
package com.beltevan.qingyu.tools;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes and reads SharedPreferences. The AES forms keep a value encrypted (a random IV before
 * the cipher text, in Base64), so that the saved login is not plain text.
 */
public class SharedUtil {
	/**
	 * Hashed with SHA-256 in cipher(); only the first 16 of the 32 digest bytes become the key, so
	 * the cipher is AES-128.
	 */
	private static final String AES_KEY_SEED = "com.beltevan.qingyu.user_share";

	public static void commitInfo(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void commitInfo(SharedPreferences sp, String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static void commitInfo(SharedPreferences sp, String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	/**
	 * Each write draws a new IV, so the same value is stored differently each time. Example: a
	 * 5-byte value pads to one 16-byte block, giving 16 + 16 = 32 bytes and a 44-character string.
	 * A null value or a cipher failure is caught and leaves the key unchanged.
	 */
	public static void commitAESInfo(SharedPreferences sp, String key, String value) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			commitInfo(sp, key, Base64.encodeToString(out, Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The decrypted value, or "" when the key is absent or can't be read. */
	public static String getAESInfo(SharedPreferences sp, String key) {
		String saved = sp.getString(key, "");
		if ("".equals(saved)) {
			return "";
		}
		try {
			byte[] in = Base64.decode(saved, Base64.NO_WRAP);
			byte[] iv = new byte[16];
			// Fewer than 16 stored bytes make this copy throw, and a wrong length or padding makes
			// doFinal throw; both end in "".
			System.arraycopy(in, 0, iv, 0, iv.length);
			return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, iv.length, in.length - iv.length), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(AES_KEY_SEED.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static void clearInfo(SharedPreferences sp) {
		sp.edit().clear().commit();
	}

	public static void clearInfo(SharedPreferences sp, String key) {
		sp.edit().remove(key).commit();
	}
}
