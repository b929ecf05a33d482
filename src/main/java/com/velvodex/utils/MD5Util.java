/*
 * Hashes a string with the platform's MessageDigest and writes the 16-byte digest out as hex.
 */
package com.velvodex.utils;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class MD5Util {

	/**
	 * Returns the MD5 of the UTF-8 bytes of str as 32 lower-case hex digits, e.g. "123456" gives
	 * "e10adc3949ba59abbe56e057f20f883e".
	 */
	public String createMD5(String str) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] digest = md5.digest(str.getBytes("UTF-8"));
		StringBuilder builder = new StringBuilder();
		for (byte b : digest) {
			// The mask turns the signed byte into 0 to 255. A value below 0x10 gets a leading 0
			// (0x0a becomes 0a), which keeps two digits per byte.
			int v = b & 0xff;
			if (v < 0x10) {
				builder.append("0");
			}
			builder.append(Integer.toHexString(v));
		}
		return builder.toString();
	}

}
