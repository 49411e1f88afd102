/*
 * Opens outbound HTTP/1.1 connections in two ways, each with an HttpResponseDecoder and
 * HttpRequestEncoder ahead of the handler. send runs on the calling server channel's event loop
 * and hands the user's context and url to TimeClientHandler, which writes the request and sends
 * the gateway's answer back to the user. sendAuth creates a one-thread event loop group per call
 * and connects with up to three retries a second apart. It then writes one full request and blocks
 * until the peer or handler closes the channel, after which the group is shut down.
 */
package netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URISyntaxException;

import netty.config.Constant;
import netty.util.MailUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Client 同步NIO httpClient for netty
 */
public class HttpClientNetty {
	private static final Logger log = LoggerFactory.getLogger(HttpClientNetty.class);
	
	/**
	 * @description 向网关发送请求，结果由TimeClientHandler写回serverCtx
	 * @param serverCtx 服务端Ctx，用于将网关返回的数据写回请求方
	 * @param url
	 * @throws Exception
	 */
	public static void send(final ChannelHandlerContext serverCtx,final String url) throws Exception {
		Bootstrap b = new Bootstrap();
		b.group(serverCtx.channel().eventLoop());
		// Connects fail after 3 seconds. MAX_MESSAGES_PER_READ at Integer.MAX_VALUE lets one read
		// pass deliver as many messages as are available.
		b.channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
				.option(ChannelOption.MAX_MESSAGES_PER_READ, Integer.MAX_VALUE)
				// handlers
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(new HttpResponseDecoder());
						ch.pipeline().addLast(new HttpRequestEncoder());
						ch.pipeline().addLast(new TimeClientHandler(serverCtx,url));
					}
					
				}).option(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

		// No sync() here: this runs on the server channel's event loop, which must not block. A
		// failed connect goes to the server pipeline's exceptionCaught, which closes the user's
		// connection; TimeClientHandler answers the user otherwise.
		b.connect(Constant.SERVER_DOMAIN, 80).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (!future.isSuccess()) {
					serverCtx.pipeline().fireExceptionCaught(future.cause());
				}
			}
		});
	}
	
	/**
	 * Blocks the calling thread through connect, retries and the whole exchange, so callers such
	 * as AuthHandler's schedules run it off any event loop.
	 */
	public static void sendAuth(String domain,int port, String url, HttpMethod httpMethod,String content, final ChannelHandlerAdapter handler) {
		// A group is made for each call and shut down in the finally block, or before the early
		// return when the heartbeat gives up.
		final EventLoopGroup workGroup=new NioEventLoopGroup(1);
		Bootstrap b=new Bootstrap();
		b.group(workGroup);
		b.channel(NioSocketChannel.class);
		b.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ch.pipeline().addLast(new HttpResponseDecoder());
				ch.pipeline().addLast(new HttpRequestEncoder());
				ch.pipeline().addLast(handler);
			}
		}).option(ChannelOption.SO_KEEPALIVE, false).option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		ChannelFuture cf = null;
		try {
			cf = b.connect(domain, port).sync();
		} catch (Exception e) {
			log.info("domain:"+domain+";port:"+port+e.getMessage());
			// After the first failure up to three more attempts follow, each after a one-second
			// sleep. On the third failure the url is matched by substring: a heartbeat url mails
			// and returns, while an auth url mails synchronously and exits with status 1.
			for(int i=1;i<=3;i++){
				try {
					Thread.sleep(1000);
					log.info("第"+i+"次重连");
					cf = b.connect(domain, port).sync();
					log.info("第"+i+"次重连成功");
					break;
				} catch (Exception ee) {
					if(i != 3) continue;
					if(url.indexOf(Constant.HEARTBEAT_API) != -1){
						log.error("----3次重连不上网关服务端----");
						new Thread(new MailUtil("与服务器的连接已断开")).start();
						workGroup.shutdownGracefully();
						return;
					}else if(url.indexOf(Constant.AUTH_API) != -1){
						log.error("-----3次重连不上验证服务器-----");
						new MailUtil("与验证服务器的连接已断开").run();
						System.exit(1);
					}
					
				}
			}
			
		}
		try{
			URI uri = new URI(url);
			DefaultFullHttpRequest request = null;
			if (httpMethod.equals(HttpMethod.POST)) {
				// The body comes from content.getBytes() in the platform default charset and is
				// labelled as JSON.
				request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, httpMethod, uri.toASCIIString(),Unpooled.wrappedBuffer(content.getBytes()));
				request.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
				
			} else if (httpMethod.equals(HttpMethod.GET)) {
				// GET 请求
				if(content == null || content == ""){
					request = new DefaultFullHttpRequest(
							HttpVersion.HTTP_1_1, httpMethod, uri.toASCIIString());
				}else{
					request = new DefaultFullHttpRequest(
							HttpVersion.HTTP_1_1, httpMethod, uri.toASCIIString(),Unpooled.wrappedBuffer(content.getBytes()));
				}
			}
			// Host carries only the domain, without the port.
			request.headers().set(HttpHeaderNames.HOST, domain);
			
			// Content-Length is the body's readable byte count, which is 0 for a GET built without
			// a body.
			request.headers().setInt(HttpHeaderNames.CONTENT_LENGTH,request.content().readableBytes());
			cf.channel().write(request);
			cf.channel().flush();
			// Waits for the close. AuthHandler closes the channel after the last chunk, so the
			// call returns once that reply is handled.
			cf.channel().closeFuture().sync();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			workGroup.shutdownGracefully();
		}
	}
}
