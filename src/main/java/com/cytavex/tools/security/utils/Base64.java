/*
 * Encodes bytes to single-line Base64 text and decodes Base64 text or ASCII bytes back, turning
 * Android's IllegalArgumentException on malformed input into IOException so callers handle one
 * checked error.
 */
package com.cytavex.tools.security.utils;

import java.io.IOException;

/**
 * Standard Base64 (with padding, no line breaks) over android.util.Base64.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0, source.length);
	}

	public static String encodeBytes(byte[] source, int off, int len) {
		return android.util.Base64.encodeToString(source, off, len, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] source) throws IOException {
		// The bytes are read as US-ASCII, since Base64 text uses only ASCII characters.
		return decode(new String(source, "US-ASCII"));
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
