/*
 * Loads two classpath property sets into static holders when the class loads. client.properties,
 * passed through MD5.converKey2Stream, feeds getValue and getIntValue, and user.txt feeds
 * getUserValue.
 */
package netty.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemGlobals {
	private static Logger log = LoggerFactory.getLogger(SystemGlobals.class);

	private static SystemGlobals globals = new SystemGlobals();
	private static SystemGlobals user = new SystemGlobals();

	static {
		// One try covers both loads, so if client.properties fails, user.txt is skipped and both
		// holders keep their empty Properties.
		try {
			loadConfig("client.properties");
			loadConfig("user.txt");
		} catch (Exception e) {
			log.error("加载资源文件出错!", e);
		}
	}

	private SystemGlobals() {
	}

	public static void loadConfig(String appPath) throws IOException {
		InputStream input = null;
		input = SystemGlobals.class.getClassLoader().getResourceAsStream(appPath);
		/* 对配置文件参数进行解密 */

		try {
			// Any name other than client.properties is loaded into the user holder; a reload swaps
			// in a fresh object, which drops the earlier keys.
			if (appPath.equals("client.properties")) {
				input = MD5.converKey2Stream(input);
				globals = new SystemGlobals();
				globals.config.load(input);
			} else {
				user = new SystemGlobals();
				user.config.load(input);
			}
		} finally {
			input.close();
		}
	}

	private Properties config = new Properties();

	/**
	 * 获取资源文件
	 * 
	 * @param key
	 * @return
	 */
	public static String getValue(String key) {
		return globals.config.getProperty(key);
	}

	/**
	 * 获取资源文件
	 * 
	 * @param key
	 * @return int型
	 */
	public static int getIntValue(String key) {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt(globals.config.getProperty(key));
	}

	/**
	 * 为用户存储特殊数据的配置文件
	 * 
	 * @param key
	 * @return
	 */
	public static String getUserValue(String key) {
		return user.config.getProperty(key);
	}

	public static String dump() {
		return globals.config.toString();
	}
}
