/*
 * Collects configuration as static fields, many of them read once from SystemGlobals when the
 * class is first initialized, so later changes to the configuration source are not seen. Static
 * fields initialize top to bottom, which is why AUTH_API and HEARTBEAT_API are declared after the
 * values they concatenate. USR_ID, API_LIST, API_STR and AUTH_GETAPI_TIME are not final and act as
 * mutable state shared by every thread that uses this class.
 */
package netty.config;

import io.netty.util.AttributeKey;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import netty.util.SystemGlobals;

public final class Constant {
	// redis db for data operate
	public static final int REDIS_WR = SystemGlobals.getIntValue("redis.client.wr");

	/**
	 * Db index that RedisOperate.send selects before writing a notice key.
	 */
	public static final int REDIS_NOTICE = SystemGlobals.getIntValue("redis.client.notice");

	// the db number to save user info
	public static final int REDIS_NO = 0x0004;

	// the db number to resource cache
	public static final int REDIS_OTHERNO = 0x0003;

    public static final int REDIS_TOKEN = 0x0005;

    public static final int REDIS_FILE = 0x0006;

	// allowed params
	public static final List<String> ALLOW_PARAMS = Arrays.asList("limit", "skip", "filter", "sort", "full", "field",
			"zip", "distinct", "jsonpcallback", "vname");

	// to redis
	public static final String REDIS_READ = "read";

	/**
	 * REDIS_READ and REDIS_WRITE are passed to RedisUtils.borrow and returnResource to choose a
	 * pool, and RedisOperate always returns a connection under the same name it borrowed it with.
	 */
	public static final String REDIS_WRITE = "write";

	// http protocol prefix
	public static final String PROTOCAL_HTTP = "http";

	// https protocol prefix
	public static final String PROTOCAL_HTTPS = "https";

	// http service port
	public static final int HTTP_PORT = SystemGlobals.getIntValue("http.port");

	// https service port
	public static final int HTTPS_PORT = SystemGlobals.getIntValue("https.port");

	// service root address
	public static final String SERVER_URL = SystemGlobals.getValue("server.url");

	// service domain
	public static final String SERVER_DOMAIN = SystemGlobals.getValue("server.domain");

	public static final String MAIL_USERNAME = SystemGlobals.getValue("mail.userName");

	public static final String MAIL_PASSWD = SystemGlobals.getValue("mail.passwd");

	public static final String MAIL_HOST = SystemGlobals.getValue("mail.host");

	public static final String MAIL_PORT = SystemGlobals.getValue("mail.port");

	/**
	 * Expiry in seconds that RedisOperate.set uses for serialized objects and for byte values
	 * whose key does not start with "db/".
	 */
	public static final int CACHE_TIME = SystemGlobals.getIntValue("redis.cache.time");

	public static final int CACHE_DB_TIME = SystemGlobals.getIntValue("redis.cache.db.time");

    /**
     * Expiry in seconds for values written through RedisOperate.setFile.
     */
    public static final int CACHE_FILETIME = SystemGlobals.getIntValue("redis.cache.file.time");

	public static final int SERVER_CHILD_SO_RCVBUF = SystemGlobals.getIntValue("server.child.so_rcvbuf");

	public static final int SERVER_CHILD_SO_SNDBUF = SystemGlobals.getIntValue("server.child.so_sndbuf");

	public static final int SERVER_SO_RCVBUF = SystemGlobals.getIntValue("server.so_rcvbuf");

	public static final int SERVER_SO_SNDBUF = SystemGlobals.getIntValue("server.so_sndbuf");

	public static final int SERVER_PER_RESPONSE = SystemGlobals.getIntValue("server.per.response");

	public static final String SERVER_SOURCE = "server";

	public static final String CLIENT_SOURCE = "client";

	// user name
	public static final String USERNAME = SystemGlobals.getUserValue("username");

	// user password
	public static final String PWD = SystemGlobals.getUserValue("password");

	// alarm mails
	public static final String EMAILS = SystemGlobals.getUserValue("alarm_mail");

	// auth server domain
	public static final String AUTH_DOMAIN = SystemGlobals.getValue("auth.domain");

	// auth server port
	public static final int AUTH_PORT = SystemGlobals.getIntValue("auth.port");

	// auth server api
	public static final String AUTH_API = new StringBuilder("http://").append(AUTH_DOMAIN).append(":").append(AUTH_PORT)
			.append("/getApisByUser").toString();

	/**
	 * String.valueOf keeps a null SERVER_URL from throwing inside the StringBuilder constructor,
	 * and the result then reads "null/heartbeat".
	 */
	public static final String HEARTBEAT_API = new StringBuilder(String.valueOf(SERVER_URL)).append("/heartbeat")
			.toString();

	// current user id
	public static Integer USR_ID;

	// reload the last user apis time
	public static Map<String, Long> API_LIST = new ConcurrentHashMap<String, Long>();

	// api set jSon string
	public static String API_STR = "";

	// interval to reget API list
	public static int AUTH_GETAPI_TIME = SystemGlobals.getIntValue("auth.api.time");

	/**
	 * AttributeKey.valueOf returns the key already registered under this name or creates it, so
	 * every use of this constant refers to the same channel attribute.
	 */
	public final static AttributeKey<AttributeMapParam> HEARTBEAT_RECONN = AttributeKey.valueOf("heartbeat.reconn");
}
