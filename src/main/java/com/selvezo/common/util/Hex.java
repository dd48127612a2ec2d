package com.selvezo.common.util;

public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * Two lower-case digits a byte.
	 */
	public static String toHexString(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Reads digits of either case; throws IllegalArgumentException on an odd length or a non-hex
	 * character.
	 */
	public static byte[] toByteArray(String hex) {
		int len = hex.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("Odd length: " + hex);
		}
		byte[] out = new byte[len / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not hex: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
