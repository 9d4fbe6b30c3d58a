/*
 * Converts bytes to lower-case hex with two characters per byte, and converts such strings back to
 * bytes.
 */
package com.qt.qtmc.common.encryp;

/**
 * 字节数组与十六进制字符串互转（小写，每字节两位）
 */
public class Byte22Hex {

	public static String byte2hex(byte[] b) {
		StringBuilder hs = new StringBuilder(b.length * 2);
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF maps negative bytes to 0–255. For example, byte -1 becomes "ff",
			// and 10 becomes "a", which is padded to "0a".
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs.append('0');
			}
			hs.append(stmp);
		}
		return hs.toString();
	}

	public static byte[] hex2byte(String hex) {
		// An odd-length string drops its last character. A non-hex pair throws
		// NumberFormatException from parseInt.
		byte[] b = new byte[hex.length() / 2];
		for (int n = 0; n < b.length; n++) {
			b[n] = (byte) Integer.parseInt(hex.substring(2 * n, 2 * n + 2), 16);
		}
		return b;
	}
}
