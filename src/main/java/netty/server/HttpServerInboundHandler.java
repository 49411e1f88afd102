/*
 * Takes each decoded HTTP request on a connection and passes its URI to a new ServerService,
 * skipping favicon.ico requests. Any pipeline exception is logged and closes the channel.
 */
package netty.server;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerInboundHandler extends ChannelHandlerAdapter {
    private static Logger log = LoggerFactory.getLogger(HttpServerInboundHandler.class);

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            ServerService service=new ServerService();
            String url = request.uri();
            log.info("用户请求url： " + url);
            if (url.indexOf("favicon.ico") == -1) {
                service.doService(ctx, url);
            }
        }
        // Every message is released here, including non-request parts such as content chunks,
        // because nothing in this handler passes msg on.
        ReferenceCountUtil.release(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("处理用户请求出错", cause);
        ctx.close();
    }
}
