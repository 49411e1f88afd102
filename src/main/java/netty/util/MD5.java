/*
 * Computes the hex MD5 of UTF-8 text, and passes config streams through unchanged.
 */
package netty.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 文本的MD5值(十六进制)
	 */
	public static String getMD5Str(String str) throws NoSuchAlgorithmException {
		// Encoding as UTF-8 makes the digest independent of the platform charset; a null str
		// throws NullPointerException.
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Two lower-case hex digits per byte, so MD5's 16 bytes always give 32 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * 配置文件解密: 此处不做解密, client.properties 为明文, 原样返回
	 */
	public static InputStream converKey2Stream(InputStream input) {
		return input;
	}
}
