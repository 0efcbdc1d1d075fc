package com.normetro.http.util;

/**
 * Base64 (RFC 2045) on top of android.util.Base64, with the options of the public-domain
 * Base64 2.3: no line breaks unless DO_BREAK_LINES is given.
 */
public class Base64 {

	/** Break lines after 76 characters */
	public static final int DO_BREAK_LINES = 8;

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0);
	}

	public static String encodeBytes(byte[] source, int options) {
		return android.util.Base64.encodeToString(source,
				(options & DO_BREAK_LINES) != 0 ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}

	/** Decodes the text, skipping line breaks and white space */
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
