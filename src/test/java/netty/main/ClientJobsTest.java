/*
 * Integration tests that drive the client's jobs against Redis on localhost:6379, the auth and
 * gateway servers of stubs/, and an in-process GreenMail SMTP server. start() loads the Redis
 * pools from configuration, flushes, starts JedisQueue and both proxy servers, then waits until
 * each proxy port accepts. Tests share static state in Constant (USR_ID, API_STR, API_LIST), Redis
 * and one GreenMail inbox, so each test sets the values it reads and finds its mail by text.
 * Parsing tests feed raw HTTP bytes through decoders in EmbeddedChannels instead of the network.
 */
package netty.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import netty.client.AuthHandler;
import netty.client.HeartBeatHandler;
import netty.client.HttpClientNetty;
import netty.client.TimeClientHandler;
import netty.config.Constant;
import netty.config.RedisBean;
import netty.config.RedisSource;
import netty.db.RedisOperate;
import netty.server.HttpServerInboundHandler;
import netty.server.HttpServerNetty;
import netty.util.MailUtil;
import netty.util.RedisUtils;
import netty.util.RedisUtilsToken;
import netty.util.SystemGlobals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The jobs of the client, run against Redis and the stand-ins of stubs/ (stubs/start.sh) with
 * GreenMail in-process on mail.port.
 */
public class ClientJobsTest {
	private static final long DAY = 86400000L;
	private static GreenMail greenMail;

	@BeforeClass
	public static void start() throws Exception {
		// Authentication is disabled, so the login MailUtil performs with the configured account
		// is not checked against GreenMail users.
		greenMail = new GreenMail(new ServerSetup(Integer.parseInt(Constant.MAIL_PORT), "localhost", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		assertTrue(ClientMain.redisLoad());
		RedisOperate.getInstance().flush();
		new JedisQueue().startRun();
		new Thread(new HttpServerNetty("http")).start();
		new Thread(new HttpServerNetty("https")).start();
		for (int port : new int[] { Constant.HTTP_PORT, Constant.HTTPS_PORT }) {
			// Up to 100 tries 100 ms apart, so a proxy not listening after about 10 s fails the
			// setup.
			for (int i = 0; !answers(port); i++) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() {
		greenMail.stop();
	}

	/**
	 * A connect that succeeds means the port is listening; the socket is closed at once.
	 */
	private static boolean answers(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Binds an ephemeral port and releases it, giving a port with no listener whose connects are
	 * refused unless another process takes it meanwhile.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Polls all received messages up to 100 times at 100 ms, about 10 s; mails from earlier tests
	 * stay in the inbox, so callers look for text unique to their case.
	 */
	private static MimeMessage mailSaying(String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (MimeMessage message : greenMail.getReceivedMessages()) {
				if (message.getContent().toString().contains(text)) {
					return message;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail saying " + text);
	}

	/** Hands a new AuthHandler the auth server's answer carrying this data text. */
	private static void authAnswer(String data) {
		authAnswer(data, false);
	}

	private static void authAnswer(String data, boolean chunked) {
		// Puts data inside the reply envelope with code 1 as one JSON string value,
		// backslash-escaping its quotes.
		String body = "{\"code\":1,\"message\":\"\",\"data\":\"" + data.replace("\"", "\\\"") + "\"}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// When chunked, the head ends with the first chunk-size line in hex (a 40-byte body gives
		// 28) and the second write closes that chunk and adds the zero-size last chunk; otherwise
		// a Content-Length header gives the body length.
		String head = "HTTP/1.1 200 OK\r\n" + (chunked ? "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(bytes.length)
				: "Content-Length: " + bytes.length + "\r\n") + "\r\n";
		// the head and the body arrive apart, as they may from the network
		EmbeddedChannel channel = new EmbeddedChannel(new HttpResponseDecoder(), new AuthHandler());
		channel.writeInbound(Unpooled.wrappedBuffer(head.getBytes(StandardCharsets.UTF_8)));
		channel.writeInbound(Unpooled.wrappedBuffer(bytes, (chunked ? "\r\n0\r\n\r\n" : "").getBytes(StandardCharsets.UTF_8)));
	}

	/** The user's side of a /file/ request after TimeClientHandler got this answer from the gateway. */
	private static EmbeddedChannel gatewayAnswer(String answer) {
		EmbeddedChannel user = new EmbeddedChannel(new ChannelHandlerAdapter());
		// The decoder turns the raw bytes into response objects for TimeClientHandler, which
		// writes to the user's context, so readOutbound on user returns what the user would
		// receive.
		new EmbeddedChannel(new HttpResponseDecoder(), new TimeClientHandler(user.pipeline().firstContext(), Constant.SERVER_URL + "/file/a.txt"))
				.writeInbound(Unpooled.copiedBuffer(answer, StandardCharsets.UTF_8));
		return user;
	}

	/**
	 * One pool definition on localhost, with maxIdle equal to maxTotal and maxWait set to 1000.
	 */
	private static RedisSource oneBean(String effect, int port, int maxTotal) {
		RedisBean bean = new RedisBean();
		bean.setEffect(effect);
		bean.setHost("localhost");
		bean.setPort(port);
		bean.setMaxTotal(maxTotal);
		bean.setMaxIdle(maxTotal);
		bean.setMaxWait(1000);
		RedisSource source = new RedisSource();
		source.setRedisList(Collections.singletonList(bean));
		return source;
	}

	/**
	 * Builds auth data for user 7 from name and expire pairs: apis("goods","2000") gives
	 * {"usrId":7,"usrApis":[{"apiInfo":{"apiEname":"goods"},"expire":2000}]}; an odd argument
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private static String apis(String... nameAndExpire) {
		StringBuilder sb = new StringBuilder("{\"usrId\":7,\"usrApis\":[");
		for (int i = 0; i < nameAndExpire.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append("{\"apiInfo\":{\"apiEname\":\"").append(nameAndExpire[i])
					.append("\"},\"expire\":").append(nameAndExpire[i + 1]).append("}");
		}
		return sb.append("]}").toString();
	}

	private static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A 10 s read timeout turns a proxy that never answers into a failure instead of a hang.
		connection.setReadTimeout(10000);
		return connection;
	}

	private static byte[] body(HttpURLConnection connection) throws Exception {
		try (InputStream input = connection.getInputStream()) {
			// Reads into one 64 KiB buffer; once it is full, read is asked for 0 bytes, returns 0
			// and ends the loop, so longer bodies are cut at 65536 bytes.
			byte[] buffer = new byte[65536];
			int n, length = 0;
			while ((n = input.read(buffer, length, buffer.length - length)) > 0) {
				length += n;
			}
			return Arrays.copyOf(buffer, length);
		}
	}

	private static byte[] dataFile(String name) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return Files.readAllBytes(Paths.get("stubs/data", name));
	}

	@Test(timeout = 20000)
	public void signInSetsTheUserId() throws Exception {
		// Cleared so the loop waits for this sign-in's answer; the expected 7 needs
		// stubs/users.txt to give the configured user that id.
		Constant.USR_ID = null;
		HttpClientNetty.sendAuth(Constant.AUTH_DOMAIN, Constant.AUTH_PORT, Constant.AUTH_API, HttpMethod.POST,
				"{\"usr\":\"" + Constant.USERNAME + "\",\"psd\":\"" + Constant.PWD + "\"}", new AuthHandler());
		while (Constant.USR_ID == null) {
			Thread.sleep(50);
		}
		assertEquals(Integer.valueOf(7), Constant.USR_ID);
	}

	@Test
	public void reSignInKeepsTheLatestApiList() {
		// API_STR differs from the coming answer, so the answer counts as new, and the list must
		// be replaced: gone removed, goods set to 2000, orders added.
		Constant.API_STR = "an earlier answer";
		Constant.API_LIST.clear();
		Constant.API_LIST.put("goods", 1000L);
		Constant.API_LIST.put("gone", 1000L);
		authAnswer(apis("goods", "2000", "orders", "3000"));
		assertEquals(2, Constant.API_LIST.size());
		assertEquals(Long.valueOf(2000), Constant.API_LIST.get("goods"));
		assertEquals(Long.valueOf(3000), Constant.API_LIST.get("orders"));
		// After a local change to orders, the same answer again must leave 5 in place, so an
		// unchanged answer is expected to be ignored.
		Constant.API_LIST.put("orders", 5L);
		authAnswer(apis("goods", "2000", "orders", "3000"));
		assertEquals(Long.valueOf(5), Constant.API_LIST.get("orders"));
		// Resetting API_STR makes the chunked answer count as new, and the list must shrink to
		// goods alone.
		Constant.API_STR = "an earlier answer";
		authAnswer(apis("goods", "2000"), true);
		assertEquals(Collections.singleton("goods"), Constant.API_LIST.keySet());
	}

	@Test(timeout = 20000)
	public void heartbeatReturnsOnceAnswered() {
		// Passes only if sendAuth comes back within 20 s after the gateway server on port 80
		// answers; it asserts nothing else.
		HttpClientNetty.sendAuth(Constant.SERVER_DOMAIN, 80, Constant.HEARTBEAT_API, HttpMethod.POST,
				"{\"usrId\":7,\"loginTime\":1,\"ip\":\"127.0.0.1\",\"mac\":\"\"}", new HeartBeatHandler());
	}

	@Test(timeout = 30000)
	public void heartbeatMailsAfterThreeFailedReconnects() throws Exception {
		// Nothing listens on the port, so every connect is refused; the test waits for the
		// disconnect alarm that its name ties to three failed reconnects.
		HttpClientNetty.sendAuth(Constant.SERVER_DOMAIN, closedPort(), Constant.HEARTBEAT_API, HttpMethod.POST, "{}",
				new HeartBeatHandler());
		mailSaying("与服务器的连接已断开");
	}

	@Test
	public void firstAnswerMailsApisExpiringWithinThreeDays() throws Exception {
		// An empty API_STR marks a first answer. soon expires in 1.5 days and later in 5, so only
		// soon may be mailed, and 1.5 days must read as 2, which means the day count is expected
		// to round up.
		Constant.API_STR = "";
		long now = System.currentTimeMillis();
		authAnswer(apis("soon", String.valueOf(now + DAY * 3 / 2), "later", String.valueOf(now + 5 * DAY)));
		String content = mailSaying("soon").getContent().toString();
		assertEquals("soon 于2天后过期", content);
	}

	@Test
	public void alarmMailGoesToEveryAlarmAddress() throws Exception {
		// run() is called on this thread without a Timer; the two recipients expected are the
		// configured alarm addresses.
		new MailUtil("<b>alarm test</b>").run();
		MimeMessage message = mailSaying("alarm test");
		assertEquals(Constant.MAIL_USERNAME, message.getFrom()[0].toString());
		assertEquals("[alarm@localhost, ops@localhost]", Arrays.toString(message.getAllRecipients()));
		assertTrue(message.getContentType().startsWith("text/html"));
	}

	@Test
	public void httpProxyChecksTheListCachesAndAnswers() throws Exception {
		long now = System.currentTimeMillis();
		// goods stays valid for a day and orders expired a second ago; the 200s and 403s below
		// depend on these entries.
		Constant.API_LIST.put("goods", now + DAY);
		Constant.API_LIST.put("orders", now - 1000);
		String base = "http://localhost:" + Constant.HTTP_PORT;
		// The first call goes through to the gateway; the cache key expected next leaves out
		// full=1.
		assertArrayEquals(dataFile("goods.json"), body(get(base + "/base/goods/limit=2&full=1")));
		assertArrayEquals(dataFile("goods.json"), (byte[]) RedisOperate.getInstance().get("base/goods&limit=2", Constant.REDIS_WR));
		// The cached value is replaced with ISO-8859-1 bytes (é as one byte) that the gateway
		// never sends, so getting them back byte for byte shows the call was served from Redis
		// without re-encoding.
		byte[] latin1 = "from the caf\u00e9 cache".getBytes(StandardCharsets.ISO_8859_1);
		RedisOperate.getInstance().set("base/goods&limit=2", latin1, Constant.REDIS_WR);
		assertArrayEquals(latin1, body(get(base + "/base/goods/limit=2")));
		// An expired API and an unlisted one both give 403, a path without a param segment gives
		// 400, and /file/ requests pass through, with the gateway's 404 relayed.
		assertEquals(403, get(base + "/base/orders/limit=2").getResponseCode());
		assertEquals(403, get(base + "/base/unlisted/limit=2").getResponseCode());
		assertEquals(400, get(base + "/base/goods").getResponseCode());
		assertArrayEquals(dataFile("notice.txt"), body(get(base + "/file/notice.txt")));
		assertEquals(404, get(base + "/file/missing.txt").getResponseCode());
	}

	@Test
	public void gatewayAnswersChunkedOrEmptyReachTheUser() {
		// A 5-byte chunked body must reach the user as a response head and then one content part
		// holding hello; a Content-Length 0 answer must still deliver the head.
		EmbeddedChannel user = gatewayAnswer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n");
		assertEquals(HttpResponseStatus.OK, ((HttpResponse) user.readOutbound()).status());
		assertEquals("hello", ((HttpContent) user.readOutbound()).content().toString(StandardCharsets.UTF_8));
		user = gatewayAnswer("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
		assertEquals(HttpResponseStatus.OK, ((HttpResponse) user.readOutbound()).status());
	}

	@Test
	public void aGatewayThatCannotBeReachedClosesTheUsersConnection() {
		// the gateway connection can't run on the embedded event loop, so its connect fails
		EmbeddedChannel user = new EmbeddedChannel(new HttpServerInboundHandler());
		user.writeInbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/feed/notice.txt"));
		// Runs the queued tasks, including the connect-failure handling, which must close the
		// user's channel.
		user.runPendingTasks();
		assertFalse(user.isOpen());
	}

	@Test
	public void httpsProxyAnswersAListedApi() throws Exception {
		Constant.API_LIST.put("goods", System.currentTimeMillis() + DAY);
		// The client trusts the certificate in the server's own keystore and offers no key of its
		// own.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(getClass().getClassLoader().getResourceAsStream(SystemGlobals.getValue("ssl.keystore")),
				SystemGlobals.getValue("ssl.keystore.password").toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// The gateway server maps any base, flow, feed or db path to stubs/data/<resource>.json,
		// so this https call expects the same goods.json bytes.
		HttpsURLConnection connection = (HttpsURLConnection) get("https://localhost:" + Constant.HTTPS_PORT + "/flow/goods/limit=3");
		connection.setSSLSocketFactory(context.getSocketFactory());
		assertArrayEquals(dataFile("goods.json"), body(connection));
	}

	@Test(timeout = 20000)
	public void noticeAfterARedisOutageSetsTheNoticeKeyAndDropsTheCache() throws Exception {
		// pubsubNumPat counts pattern subscriptions; the loop waits for the client's psubscribe to
		// exist before cutting it.
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			// the subscription's connection drops and Redis refuses new ones for a while
			while (jedis.pubsubNumPat() == 0) {
				Thread.sleep(100);
			}
			// While a password is required, the client's reconnects are refused; finally clears it
			// 2.5 s later, since an empty requirepass turns the password off.
			jedis.configSet("requirepass", "outage");
			try {
				for (String client : jedis.clientList().split("\n")) {
					if (client.contains("cmd=psubscribe")) {
						jedis.clientKill(client.replaceAll(".* addr=(\\S+) .*", "$1"));
					}
				}
				Thread.sleep(2500);
			} finally {
				jedis.configSet("requirepass", "");
			}
			// Two orders keys and one goods key are seeded, and the notice key is deleted so its
			// return marks the notice as handled.
			jedis.select(Constant.REDIS_WR);
			jedis.set("base/orders&limit=1", "cached");
			jedis.set("db/orders", "cached");
			jedis.set("base/goods&limit=1", "cached");
			jedis.select(Constant.REDIS_NOTICE);
			jedis.del("orders");
			// Republished every 200 ms because when the client resubscribes is unknown, and a
			// message published before that is lost.
			while (!jedis.exists("orders")) {
				jedis.publish("index-test", "{\"api_name\":\"orders\",\"time\":\"1\"}");
				Thread.sleep(200);
			}
			assertTrue(jedis.ttl("orders") <= 60);
			jedis.select(Constant.REDIS_WR);
			assertEquals(Collections.emptySet(), jedis.keys("*/orders*"));
			assertTrue(jedis.exists("base/goods&limit=1"));
		}
	}

	@Test
	public void redisCallReloadsThePoolsAndRetries() throws Exception {
		// The key is written first; the new RedisUtils points the read pool at a closed port and
		// may throw, yet the get must still succeed, which the test name ties to reloading the
		// pools and retrying.
		RedisOperate.getInstance().set("reconn", "stored", Constant.REDIS_WR);
		try {
			new RedisUtils(oneBean(Constant.REDIS_READ, closedPort(), 1));
		} catch (Exception e) {
			// the pools now point at the closed port
		}
		assertEquals("stored", RedisOperate.getInstance().get("reconn", Constant.REDIS_WR));
	}

	@Test(timeout = 10000)
	public void aBorrowWaitingOnAFullPoolGetsTheReturnedConnection() throws Exception {
		// A one-connection pool: the first borrow takes it, the second blocks in another thread,
		// and after 500 ms, below the maxWait of 1000, returning the first must hand it to the
		// second; finally restores the configured pools.
		new RedisUtils(oneBean(Constant.REDIS_WRITE, 6379, 1));
		try {
			Jedis first = RedisUtils.borrow(Constant.REDIS_WRITE);
			FutureTask<Jedis> second = new FutureTask<>(() -> RedisUtils.borrow(Constant.REDIS_WRITE));
			new Thread(second).start();
			Thread.sleep(500);
			RedisUtils.returnResource(Constant.REDIS_WRITE, first);
			RedisUtils.returnResource(Constant.REDIS_WRITE, second.get());
		} finally {
			ClientMain.redisLoad();
		}
	}

	@Test
	public void tokenPoolHandsOutConnections() {
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			// db 5 holds token and db 0 holds kept; a token pool on db 5 with cleanData set must
			// empty db 5 only.
			jedis.select(5);
			jedis.set("token", "old");
			jedis.select(0);
			jedis.set("kept", "yes");
			RedisSource token = oneBean("token", 6379, 1);
			token.getRedisList().get(0).setDbIndex(5);
			token.getRedisList().get(0).setCleanData(true);
			new RedisUtilsToken(token);
			assertEquals("yes", jedis.get("kept"));
			jedis.del("kept");
			jedis.select(5);
			assertFalse(jedis.exists("token"));
		}
		// Reloads the configured pools, after which the token pool must hand out a connection that
		// answers PONG.
		ClientMain.redisLoad();
		Jedis jedis = RedisUtilsToken.borrow("token");
		assertEquals("PONG", jedis.ping());
		RedisUtilsToken.returnResource("token", jedis);
	}
}
