/*
 * Handles the gateway's reply to a heartbeat. Each inbound part is logged if it is the response
 * head and then released. The channel closes once the last content part has passed, or on any
 * exception. The handler keeps no per-channel state.
 */
package netty.client;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳的网关应答处理, 应答读完后关闭连接. Sharable: sendAuth adds the same handler to each
 * reconnect's channel.
 */
@ChannelHandler.Sharable
public class HeartBeatHandler extends ChannelHandlerAdapter {
	private static Logger log = LoggerFactory.getLogger(HeartBeatHandler.class);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof HttpResponse) {
			log.debug("心跳返回status: " + ((HttpResponse) msg).status());
		}
		// Every message is released, whatever its type; the instanceof test below only checks the
		// class and does not touch the freed buffer.
		ReferenceCountUtil.release(msg);
		// An aggregated FullHttpResponse is both an HttpResponse and a LastHttpContent, so one
		// such message is logged and also closes the channel.
		if (msg instanceof LastHttpContent) {
			ctx.close();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.close();
	}
}
