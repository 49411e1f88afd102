/*
 * Provides Redis reads, writes, existence checks, notices and prefix deletions through one lazily
 * built instance. Each method borrows a Jedis connection from the read or write pool by name via
 * RedisUtils, selects a db index, runs its commands and hands the connection back in finally, so
 * the db is selected on every call rather than kept. Object values are serialized with
 * SerializeUtil on write and deserialized on read, and the byte-key commands encode keys as UTF-8.
 */
package netty.db;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import netty.config.Constant;
import netty.interceptor.Interceptor;
import netty.interceptor.RedisReconnInterceptor;
import netty.util.DateUtil;
import netty.util.RedisUtils;
import netty.util.SerializeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class RedisOperate {

	private static Logger log = LoggerFactory.getLogger(RedisOperate.class);

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile RedisOperate redisOperate = null;

	/**
	 * 单例模式获取实例对象
	 *
	 * @return
	 */
	public static RedisOperate getInstance() {
		if (redisOperate == null) {
			synchronized (RedisOperate.class) {
				if (redisOperate == null) {
					Interceptor interceptor = new RedisReconnInterceptor();
					// The instance comes from RedisReconnInterceptor.register rather than a
					// constructor, so callers of getInstance use whatever object it returns for
					// this class.
					redisOperate = (RedisOperate) interceptor.register(RedisOperate.class);
				}
			}
		}
		return redisOperate;
	}

	/**
	 * Redis 获取数据并反序列化, 反序列化失败时返回原始 byte[]
	 * 
	 * @param key
	 * @param db_no
	 * @return
	 */
	public Object get(String key, int db_no) {
		Jedis jedis = null;
		try {
			jedis = RedisUtils.borrow(Constant.REDIS_READ);
			jedis.select(db_no);
			byte[] b = jedis.get(key.getBytes("UTF-8"));
			if (b == null) {
				return null;
			}
			// When unserialize yields null, the stored bytes themselves are returned, so callers
			// can receive either a deserialized object or a byte[].
			Object obj = SerializeUtil.unserialize(b);
			if (obj == null) {
				obj = b;
			}
			return obj;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} finally {
			RedisUtils.returnResource(Constant.REDIS_READ, jedis);
		}
	}

	/**
	 * Redis 存入序列化后的对象
	 * 
	 * @param key
	 * @param obj
	 */
	public void set(String key, Object obj, int db_no) {
		Jedis jedis = null;
		try {
			jedis = RedisUtils.borrow(Constant.REDIS_WRITE);
			jedis.select(db_no);
			jedis.setex(key.getBytes("UTF-8"), Constant.CACHE_TIME, SerializeUtil.serialize(obj));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			RedisUtils.returnResource(Constant.REDIS_WRITE, jedis);
		}
	}

	// keys starting with "db/" use the db cache time
	public void set(String key, byte[] obj, int db_no) {
		Jedis jedis = null;
		try {
			jedis = RedisUtils.borrow(Constant.REDIS_WRITE);
			jedis.select(db_no);
			jedis.setex(key.getBytes("UTF-8"), key.startsWith("db/") ? Constant.CACHE_DB_TIME : Constant.CACHE_TIME,
					obj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			RedisUtils.returnResource(Constant.REDIS_WRITE, jedis);
		}
	}

    public void setFile(String key, byte[] obj, int db_no) {
        Jedis jedis = null;
        try {
            jedis = RedisUtils.borrow(Constant.REDIS_WRITE);
            jedis.select(db_no);
            jedis.setex(key.getBytes("UTF-8"), Constant.CACHE_FILETIME, obj);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            RedisUtils.returnResource(Constant.REDIS_WRITE, jedis);
        }
    }

	/**
	 * Returns whether the key exists in db_no; encoding errors are thrown to the caller here
	 * rather than printed as in get and set.
	 */
	public boolean isToServer(String key, int db_no) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisUtils.borrow(Constant.REDIS_READ);
			jedis.select(db_no);
			return jedis.exists(key.getBytes("UTF-8"));
		} finally {
			RedisUtils.returnResource(Constant.REDIS_READ, jedis);
		}
	}

	/**
	 * Stores the current time under channel in the notice db with a 60 second expiry and returns a
	 * message reporting success or failure. Command errors are logged and reported in the returned
	 * string, but borrowing happens before the try, so a borrow failure is thrown.
	 */
	public String send(String channel) {
		String str = "";
		String strDate = DateUtil.getDateByStr("yyyy-MM-dd HH:mm:ss");
		Jedis jedis = RedisUtils.borrow(Constant.REDIS_WRITE);
		try {
			jedis.select(Constant.REDIS_NOTICE);
			jedis.setex(channel, 60, strDate);
			str = new StringBuilder("{").append(channel).append("}").append(" 智能消息发布成功!").toString();
			log.info(str);
		} catch (Exception e) {
			str = new StringBuilder("{").append(channel).append("}").append(" 智能消息发布失败!").toString();
			log.error(str + e.getMessage());
		} finally {
			RedisUtils.returnResource(Constant.REDIS_WRITE, jedis);
		}
		return str;
	}

	/**
	 * 删除以 key 开头的数据
	 * 
	 * @param key
	 */
	public String del(String key) {
		String str = "";
		Jedis jedis = RedisUtils.borrow(Constant.REDIS_WRITE);
		try {
			jedis.select(Constant.REDIS_WR);
			// The pattern is a prefix match: for key "db/users" it removes "db/users/1" and also
			// "db/usersX", and KEYS scans the whole REDIS_WR db.
			Set<String> set = jedis.keys(key + "*");
			for (String keyStr : set) {
				jedis.del(keyStr.trim());
			}
			// Success is reported only if a second scan finds no matching keys, so a matching key
			// written between the two scans makes the call report failure.
			if (jedis.keys(key + "*").size() == 0) {
				str = new StringBuilder("{").append(key).append("}").append(" 删除Redis数据成功!").toString();
				log.info(str);
			} else {
				str = new StringBuilder("{").append(key).append("}").append(" 删除Redis数据失败!").toString();
				log.info(str);
			}
		} finally {
			RedisUtils.returnResource(Constant.REDIS_WRITE, jedis);
		}
		return str;
	}

	/**
	 * Removes every key in the REDIS_WR db, not only the entries written through this class.
	 */
	public void flush() {
		Jedis jedis = RedisUtils.borrow(Constant.REDIS_WRITE);
		try {
			jedis.select(Constant.REDIS_WR);
			jedis.flushDB();
		} finally {
			RedisUtils.returnResource(Constant.REDIS_WRITE, jedis);
		}
	}

}
