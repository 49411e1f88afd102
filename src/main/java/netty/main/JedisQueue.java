/*
 * Runs a background thread that holds a pattern subscription to redis channels matching index* on
 * a configured host and database, passing messages to a Subscriber. The pool is built from
 * SystemGlobals settings when the class loads. Each time the subscription ends or fails, the
 * thread waits one second, rebuilds the pool and subscribes again, until stopRun clears alive.
 * Nothing runs until startRun is called.
 */
package netty.main;

import netty.redis.Subscriber;
import netty.util.DateUtil;
import netty.util.SystemGlobals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

class JedisQueue implements Runnable {
	/** maximum number of idle instances in the pool */
	private final static int jedisMaxIdle = SystemGlobals.getIntValue("redis.server.jedisMaxIdle");
	/** the maximum number of milliseconds to wait for a response */
	private final static int jedisTimeOut = SystemGlobals.getIntValue("redis.server.jedisTimeOut");
	/** 用于订阅的redis的ip和端口 */
	private final static String jedisHost = SystemGlobals.getValue("redis.server.jedisIndexHost");
	private final static int jedisPort = SystemGlobals.getIntValue("redis.server.jedisIndexPost");
	private final static String jedisPassword = SystemGlobals.getValue("redis.server.jedisIndexPassword");
	private final static int index_db = SystemGlobals.getIntValue("redis.server.jedisIndexDB");

	/**
	 * Computed once at class load, so its date part stays the same for the life of the process.
	 */
	public final static String CHANNEL_NAME = "index-" + DateUtil.getToday("yyyyMMdd");
	private static Logger logger = LoggerFactory.getLogger(JedisQueue.class);
	private Thread thread;
	/**
	 * Loop flag read by run; startRun sets it and stopRun clears it.
	 */
	private boolean alive = false;
	private int threadCount = 10;
	private static JedisPoolConfig config = null;
	private static JedisPool jedisPool = null;
	private static Jedis subscriberJedis = null;
	private static Subscriber subscriber = null;

	/**
	 * 初始化连接池参数
	 */
	static {
		if (config == null) {
			config = new JedisPoolConfig();
			config.setMaxIdle(jedisMaxIdle);
			config.setMaxWaitMillis(jedisTimeOut);
			// 从池中获取连接时，是否进行有效性检查
			config.setTestOnBorrow(true);
			config.setTestOnReturn(true);
		}
		if (jedisPool == null) {
			jedisPool = new JedisPool(config, jedisHost, jedisPort, 3000, jedisPassword);
			// With a null or empty password, the pool is rebuilt without one and uses jedisTimeOut
			// instead of the fixed 3000 ms timeout.
			if (("").equals(jedisPassword) || jedisPassword == null)
				jedisPool = new JedisPool(config, jedisHost, jedisPort, jedisTimeOut);
		}
	}

	/**
	 * 开始服务
	 */
	public void startRun() throws Exception {

		logger.info("........................开始　订阅/发布　方式生成服务....");
		alive = true;
		thread = new Thread(this, "jedisThread!");
		thread.start();
	}

	/**
	 * 停止服务
	 */
	public void stopRun() {
		this.alive = false;
		if (thread != null) {
			// An interrupt ends the one-second sleep early; the InterruptedException is swallowed
			// and the loop then sees alive as false.
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * 该线程是否存活
	 * @return
	 */
	public boolean isAlive() {
		if (thread == null)
			return false;
		if (thread.isAlive())
			return true;
		else
			return false;
	}

	/**
	 * 设置线程数量
	 * @param count
	 */
	public void setThreadCount(int count) {
		this.threadCount = count;
	}
	
	@Override
	public void run() {
		while (alive) {
			logger.info("start listenning GDS Inteface...");
            subscriber = new Subscriber();
            try {
                subscriberJedis = jedisPool.getResource();
                logger.info("Subscriber to \"index*\". This thread will be blocked.");
                subscriberJedis.select(index_db);
                // psubscribe blocks this thread until the subscription ends or the connection
                // fails.
                subscriberJedis.psubscribe(subscriber, "index*");
                logger.info("Subscriber ended.");
            } catch (Exception e) {
                logger.error("Subscriber failed.", e);
                logger.error("Exit redis psubscribe, retry after 1 second");
            }

            try {
                Thread.sleep(1000);
                // Rebuilds the pool with the password (none when it is empty) on each retry;
                // select(index_db) above restores the db.
                config = new JedisPoolConfig();
                // 从池中获取连接时，是否进行有效性检查
                config.setTestOnBorrow(true);
                // Only the borrow and return checks are set here, so from the first retry on,
                // maxIdle and maxWait fall back to JedisPoolConfig defaults.
                config.setTestOnReturn(true);

                jedisPool = new JedisPool(config, jedisHost, jedisPort, 3000, ("").equals(jedisPassword) ? null : jedisPassword);
                logger.info("Subscriber retry.");
            } catch (Exception e) {}
		}
	}
}
