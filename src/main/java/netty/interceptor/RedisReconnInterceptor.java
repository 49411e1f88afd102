/*
 * Runs the proxied call and, if it throws, tries to reconnect redis through ClientMain.redisLoad.
 * After a successful reconnect it repeats the call once. If reconnecting fails, it logs, sends a
 * mail alert on a new thread and returns null.
 */
package netty.interceptor;

import netty.main.ClientMain;
import netty.util.MailUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* @Description: redis重连拦截器
*/
@MethodName
public class RedisReconnInterceptor implements Interceptor{
	private static Logger logger = LoggerFactory.getLogger(RedisReconnInterceptor.class);
	
	@Override
	public Object intercept(Invocation invocation) throws Throwable{
		Object obj = null;
		long startTime = 0L;
		try {
			startTime = System.currentTimeMillis();
			obj = invocation.proceed();
		} catch (Exception e) {
			boolean flag = reconnRedis();
			if(flag){
				logger.info("redis重连成功");
				long endTime = System.currentTimeMillis();
				// Elapsed time counts from the first attempt and includes reconnecting. For
				// example, 3200 ms allows the retry, while 5000 ms or more throws.
				if((endTime-startTime)<5000L){
					obj = invocation.proceed();
				}else{
					logger.warn("redis意外掉线超过5秒，请重新操作");
					throw new Exception("redis意外掉线超过5秒，请重新操作");
				}
			}else{
				logger.error("redis 断开连接");
				new Thread(new MailUtil("redis 断开连接")).start();
			}
		}
		return obj;
	}
	
	/**
	 * 重连redis，
	 * 重连成功或者第三次终止
	 */
	private boolean reconnRedis(){
		// i is pre-incremented before each try and the loop stops once it equals 3, so at most two
		// tries run, logged as 2 and 3.
		int i = 1;
		boolean flag = false;
		do {
			if(flag)
				return flag;
			logger.info("---------第"+(++i)+"次重连");
			flag = ClientMain.redisLoad();
			if(flag)
				return flag;
		} while ((flag==false)&&i!=3);
		return flag;
	}
	
	public Object register(Object target){
		return new CglibProxy(this).getProxy((Class<?>)target);
	}

}
