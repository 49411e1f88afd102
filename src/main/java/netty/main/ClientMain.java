/*
 * Starts the client. It posts the configured credentials to the auth API, loads both redis
 * configurations, flushes the redis cache and starts the pattern subscriber thread. It then runs
 * one HTTP server and one HTTPS server, each on its own thread. redisLoad is public and static
 * because RedisReconnInterceptor calls it again to reconnect.
 */
package netty.main;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpMethod;

import java.text.DecimalFormat;

import netty.client.AuthHandler;
import netty.client.HttpClientNetty;
import netty.config.Constant;
import netty.config.RedisSource;
import netty.db.RedisOperate;
import netty.model.User;
import netty.model.jsonview.AuthJsonView;
import netty.server.HttpServerNetty;
import netty.util.FormatUtils;
import netty.util.RedisUtils;
import netty.util.RedisUtilsToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端入口类
 */
public class ClientMain {
	
	private static Logger log = LoggerFactory.getLogger(ClientMain.class);
	
	public static void main( String[] args ){
		//初始化api接口名称管理
		initApiName();
		//加载redis
		redisLoad();
		
	    //清空redis缓存
	    RedisOperate.getInstance().flush();
	    
	    //启动redis订阅
	    try {
			new JedisQueue().startRun();
		} catch (Exception e) {
				e.printStackTrace();
		}
	    
        new Thread(new HttpServerNetty(Constant.PROTOCAL_HTTP)).start();
        new Thread(new HttpServerNetty(Constant.PROTOCAL_HTTPS)).start();
    }
	
	/**
	 * 初始化api接口名称管理
	 */
	private static void initApiName() {
		try {
			User u = new User(Constant.USERNAME,Constant.PWD);
			ObjectMapper objectMapper = new ObjectMapper();
			// With default view inclusion off, only properties tagged with AuthJsonView.Default
			// are written, so the posted JSON holds just usr and psd.
			objectMapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
			String json = objectMapper.writerWithView(AuthJsonView.Default.class).writeValueAsString(u);
			HttpClientNetty.sendAuth(Constant.AUTH_DOMAIN,Constant.AUTH_PORT,Constant.AUTH_API,HttpMethod.POST,json,new AuthHandler());
		} catch (JsonProcessingException e) {
			log.error("json转换错误");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns false only when building RedisUtils or RedisUtilsToken throws; a config parse error
	 * is only logged.
	 */
	public static boolean redisLoad(){
		boolean flag = true;
		RedisSource redisSource = null;
	    RedisSource redisSourceToken = null;
		
	    long joinRedis = System.currentTimeMillis();
	    try {
	      redisSource = FormatUtils.xmlToRedisBean("redisConfig.xml");
	      redisSourceToken = FormatUtils.xmlToRedisBean("redisConfigOfToken.xml");
	    } catch (Exception e) {
	      log.error("[ 解析redis配置文件出错 ！ ]", e);
	    }
	    try
	    {
	      // If config parsing failed, redisSource is null here.
	      new RedisUtils(redisSource);
	      new RedisUtilsToken(redisSourceToken);
	      
	      // Elapsed milliseconds are divided by 1000 and shown with three decimals, so 1234 ms
	      // logs as 1.234.
	      log.info("本次连接redis耗时: {}s ", new DecimalFormat("#0.000").format(((System.currentTimeMillis() - joinRedis) / 1000.0D)));
	    } catch (Exception e) {
	      flag=false;
	      log.error("[连接redis出现异常 ！]", e);
	    }
	    return flag;
	}
}
