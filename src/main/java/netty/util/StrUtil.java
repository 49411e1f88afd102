/*
 * Holds a shared mutable map seeded with correct=0, plus a right-padding helper.
 */
package netty.util;

import java.util.HashMap;
import java.util.Map;

public class StrUtil {
	public static Map<String, Integer> correctmap = new HashMap<String, Integer>();

	static {
		correctmap.put("correct", 0);
	}

	/**
	 * 将一个字符串在末尾补零，补长成固定长度strLength
	 * 
	 * @param text
	 * @param strLength
	 * @return
	 */
	public static String addZeroForNum(String text, int strLength) {
		int strLen = text.length();
		StringBuffer sb = null;
		// Appends '0' until the length reaches strLength, so ("123", 5) gives "12300"; text
		// already that long or longer is returned unchanged.
		while (strLen < strLength) {
			sb = new StringBuffer();
			sb.append(text).append("0");
			text = sb.toString();
			strLen = text.length();
		}
		return text;

	}

}
