/*
 * Builds one Jedis connection pool for each configured Redis entry and keys it by the entry's
 * effect string in a static map, which borrow and returnResource then share across the process.
 * The constructor must run before either static method, because until then the map is null and
 * both calls fail with a wrapped JedisException. While building, each pool is checked by borrowing
 * a connection, selecting database 4, logging its size and flushing it if configured, then handing
 * the connection back.
 */
package netty.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netty.config.RedisBean;
import netty.config.RedisSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

public class RedisUtils {

	private static Logger log = LoggerFactory.getLogger(RedisUtils.class);

	/** 连接池集合MAP **/
	private static Map<String, JedisPool> jedisPoolMap;
	/** 连接配置类 **/
	private RedisSource redisSource;

	/**
	 * 根据连接配置建立连接池
	 * 
	 * @param redisSource
	 */
	public RedisUtils(RedisSource redisSource) {
		this.redisSource = redisSource;
		buildPool();
	}

	/** 连接池配置 **/
	private void buildPool() throws JedisException {
		// Each construction replaces the whole map, so a second instance drops the pools made by
		// the first, and a repeated effect overwrites the earlier pool.
		jedisPoolMap = new HashMap<String, JedisPool>();
		List<RedisBean> redisList = redisSource.getRedisList();
		for (RedisBean redisBean : redisList) {
			JedisPoolConfig config = new JedisPoolConfig();
			config.setTestOnBorrow(redisBean.isOnBorrow());
			config.setMaxTotal(redisBean.getMaxTotal());
			config.setMaxIdle(redisBean.getMaxIdle());

			// 获取连接池对象
			JedisPool redisPool = null;
			// Only a non-empty password selects the constructor that also takes the db index;
			// otherwise the pool connects with no password to the default database.
			if (!"".equals(redisBean.getAuth()) && redisBean.getAuth() != null) {
				redisPool = new JedisPool(config, redisBean.getHost(), redisBean.getPort(), redisBean.getMaxWait(), redisBean.getAuth(), redisBean.getDbIndex());
			} else {
				redisPool = new JedisPool(config, redisBean.getHost(), redisBean.getPort(), redisBean.getMaxWait());
			}

			jedisPoolMap.put(redisBean.getEffect(), redisPool);

			Jedis jedis = null;
			try {
				jedis = borrow(redisBean.getEffect());
				jedis.select(4);
				log.info("-[Redis " + redisBean.getEffect() + "]---------------------------------------------");
				log.info("Redis host:      " + redisBean.getHost());
				log.info("Redis port:      " + redisBean.getPort());
				log.info("Redis timeout:   " + redisBean.getMaxWait());
				log.info("Redis db index:  " + jedis.getDB());
				log.info("Redis db size:   " + jedis.dbSize());
				log.info("------------------------------------------------------------------");

				log.info(String.format("目前使用的内存数据库号：%s，当前数据总记录数：%s", jedis.getDB(), jedis.dbSize()));
				if (redisBean.isCleanData()) {
					// flushDB clears only database 4, the one selected above.
					jedis.flushDB();
					log.warn(String.format("由于配置中 cleanData 设为：%s，清除后数据记录数：%s", redisBean.isCleanData(), jedis.dbSize()));
				}
			} catch (JedisException e) {
				log.error("连接 Redis 时发生异常状况。异常信息：" + e.getLocalizedMessage(), e);
				// Rethrowing ends the loop, so later entries get no pool, while the finally block
				// still returns the connection.
				throw e;
			} finally {
				returnResource(redisBean.getEffect(), jedis);
			}
		}
	}

	/**
	 * 以Redis的redisBean对象效果为标识，从MAP里获取连接
	 * <p>
	 * 
	 * @param effect
	 * @return
	 * @throws JedisException
	 */
	public static Jedis borrow(String effect) throws JedisException {
		// An unknown effect yields a null pool, and the NullPointerException is wrapped as a
		// JedisException. Not synchronized: a borrow that waits on a full pool must not keep
		// returnResource from handing a connection back.
		try {
			return jedisPoolMap.get(effect).getResource();
		} catch (Exception e) {
			log.error("[redis连接池取连接出现异常]", e);
			throw new JedisException(e);
		}
	}

	/**
	 * 返回一个连接
	 * <p>
	 * 
	 * @param effect
	 * @param jedis
	 */
	public synchronized static void returnResource(String effect, Jedis jedis) throws JedisException {
		try {
			// A null jedis, left when borrow threw during buildPool, is skipped.
			if (jedis != null) {
				jedisPoolMap.get(effect).returnResourceObject(jedis);
			}
		} catch (Exception e) {
			log.error("[redis连接池还连接出现异常]", e);
			throw new JedisException(e);
		}
	}
}
