/*
 * Proxies one user request to the gateway at Constant.SERVER_DOMAIN and writes the reply back
 * through serverCtx. When the channel becomes active it rebuilds the query for urls with neither
 * "/file/" nor "/feed/", forcing full=2 and zip=Gzip, and sends a GET. Response chunks gather in
 * byteList until LastHttpContent and are then joined. An OK reply on such a url is uncompressed
 * and, if that succeeds, cached in Redis under ServerService's key. File and feed urls skip both
 * steps, and every OK body goes to ServerService.createResponse.
 */
package netty.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import netty.config.Constant;
import netty.db.RedisOperate;
import netty.httpEntity.UrlStr;
import netty.server.ServerService;
import netty.util.FormatUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeClientHandler extends ChannelHandlerAdapter{
	private final static Logger log = LoggerFactory.getLogger(TimeClientHandler.class);
	
	public String url = "";
	public StringBuffer saveToLocal = new StringBuffer();
	public StringBuffer contentStrBuffer = new StringBuffer();
	public int contentLength=0;
	/**
	 * Taken from the HttpResponse header message and read when the last chunk arrives to choose
	 * the branch.
	 */
	public HttpResponseStatus status;
	public boolean is_complete=false;
	public List<byte[]> byteList = new CopyOnWriteArrayList<byte[]>();
	public ChannelHandlerContext serverCtx;
	
	public TimeClientHandler(){}
	public TimeClientHandler(final ChannelHandlerContext serverCtx,String url){
		this.url = url;
		this.serverCtx=serverCtx;
	}
	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		URI uri = null;
		// Only urls with neither "/file/" nor "/feed/" have their parameters rewritten. Other urls
		// are sent as given.
		if(url.indexOf("/file/")==-1 && url.indexOf("/feed/") == -1){
			UrlStr us = new UrlStr(url);
			ServerService ss = new ServerService();
			Map<String,String> paramMap = ss.buildParamMap(serverCtx, us);
			// Drops any caller-supplied full, FULL and zip, then sets fixed values. For example,
			// a=1&full=1 becomes a=1, full=2 and zip=Gzip, in the map's iteration order.
			paramMap.remove("full");
			paramMap.remove("FULL");
			paramMap.remove("zip");
			
			paramMap.put("full","2");
			paramMap.put("zip","Gzip");
			StringBuilder param = new StringBuilder();
			for(Map.Entry<String, String> entry : paramMap.entrySet()){
				param.append(entry.getKey()+"="+entry.getValue()+"&");
			}
			// Cuts the trailing "&". The map always holds full and zip here, so the builder is
			// never empty.
			param.setLength(param.length()-1);
			// Swaps the original query text from UrlStr for the rebuilt one inside the url.
			uri = new URI(url.replace(us.getParam(), param.toString()));
		}else{
			uri = new URI(url);
		}
		DefaultFullHttpRequest request = new DefaultFullHttpRequest(
				HttpVersion.HTTP_1_1, HttpMethod.GET, uri.toString()); 
		request.headers().set("userType", "client");
		request.headers().set(HttpHeaderNames.HOST, Constant.SERVER_DOMAIN);
		request.headers().set(HttpHeaderNames.ACCEPT_LANGUAGE,"zh-CN");
		request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
		log.info("向网关请求数据url: "+uri);
		ctx.writeAndFlush(request);
	}
	@Override
	public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception{
		if(msg instanceof HttpResponse){
			final HttpResponse response = (HttpResponse) msg;  
			//服务端传过来的byte长度, 0 when the answer is chunked
			contentLength = response.headers().getInt(HttpHeaderNames.CONTENT_LENGTH, 0);  
			status = response.status();
			log.info("网关返回status:\t" + status);
		}else if(msg instanceof LastHttpContent){
			is_complete = true;
			log.info("接受网关数据完毕");
			ByteBuf buf = ((LastHttpContent) msg).content();
			// Resetting the reader index re-reads the chunk from its start before copying.
			buf.readerIndex(0);
			if (buf.isReadable()) {
				byte[] bs = new byte[buf.readableBytes()];
				buf.readBytes(bs);
				byteList.add(bs);
			}
			ReferenceCountUtil.release(buf);
			
			// Chunks are joined as in AuthHandler, and addExact throws on int overflow.
			int totalLength = 0;
			for(byte[] bArray : byteList){
				totalLength = Math.addExact(totalLength, bArray.length);
			}
			byte[] byteSave = new byte[totalLength];
			int i =0;
			for(byte[] bArray : byteList){
				System.arraycopy(bArray, 0, byteSave, i, bArray.length);
				i +=bArray.length;
			}
			// Clears the list after joining so the next reply on this handler starts empty.
			byteList.clear();
			
			if(status.equals(HttpResponseStatus.OK)){
				ServerService ss = new ServerService();
				String key="";
				if(url.indexOf("/file/")==-1){
					if(url.indexOf("/feed/") == -1){
						boolean uncompressed = true;
						try{
							// If uncompressing throws, byteSave keeps the raw bytes, which are
							// then sent without being cached.
							byteSave = FormatUtils.uncompress(byteSave);
						}catch(Exception e){
							uncompressed=false;
						}

						if(uncompressed){
							// The cache key comes from the user's context and the original url,
							// not the rewritten one.
							key = ss.getCacheKey(serverCtx, new UrlStr(url));
							//存入缓存------------------
							RedisOperate.getInstance().set(key, byteSave, Constant.REDIS_WR);
						}
					}
					ss.createResponse(byteSave, serverCtx, status, Constant.SERVER_SOURCE);
				}else{
					key = url.substring(url.lastIndexOf("/file")+"/file/".length());
					ss.createResponse(byteSave, serverCtx, status, Constant.SERVER_SOURCE);
				}
			}else{
				// For non-OK responses the gateway's status is written back to serverCtx, then the
				// gateway connection is closed.
				log.info("status:"+status);  
				new ServerService().createResponse(null, serverCtx, status, Constant.SERVER_SOURCE);
				ctx.close();  
			}
		}else if(msg instanceof HttpContent){
			ByteBuf buf = ((HttpContent) msg).content();
			buf.readerIndex(0);
			if (buf.isReadable()) {
				byte[] bs = new byte[buf.readableBytes()];
				buf.readBytes(bs);
				byteList.add(bs);
			}
			ReferenceCountUtil.release(buf);
		}else{
			// Any other message type is passed on unchanged to the next handler.
			ctx.fireChannelRead(msg);
		}
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx,Throwable cause) throws Exception {
		// A failure on the gateway connection closes both the user's connection and the gateway
		// channel.
		if(cause.getCause() != null){
			log.error(cause.getCause().getMessage());
		}
		cause.printStackTrace();
		serverCtx.close();
		ctx.close();  
	}
}
