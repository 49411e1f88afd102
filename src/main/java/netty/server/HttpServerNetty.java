/*
 * Starts a Netty server that serves HTTPS when the constructor's protocol string equals
 * Constant.PROTOCAL_HTTPS, and plain HTTP otherwise. Each accepted connection gets an optional TLS
 * handler first, then the HTTP response encoder, the request decoder and HttpServerInboundHandler.
 * start() binds the port that matches the protocol and blocks until the server channel closes,
 * then shuts down both event loop groups. run() lets all of this happen on its own thread.
 */
package netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import netty.config.Constant;
import netty.config.SslContextFactory;

/**
 * netty的server端启动
 */
public class HttpServerNetty implements Runnable{
    /**
     * Checked both per connection and when choosing the port; any value other than PROTOCAL_HTTPS,
     * including the empty default, means plain HTTP.
     */
    private  String protocal="";
     public HttpServerNetty(String protocal){
         this.protocal=protocal;
     }
    public void start() {
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        // The boss group accepts connections, and the eight worker threads run the pipelines of
        // accepted channels.
        EventLoopGroup workerGroup = new NioEventLoopGroup(8);
        ServerBootstrap b = new ServerBootstrap();
        try {
            // option settings apply to the listening socket, and childOption settings apply to
            // each accepted connection.
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {

                        @Override
                        protected void initChannel(SocketChannel channel) throws Exception {
                            channel.config().setAutoRead(true);
                            // Each connection gets a fresh server-mode SSLEngine that asks for no
                            // client certificate; addFirst puts TLS ahead of the HTTP codecs so
                            // they see decrypted bytes.
                            if(protocal.equals(Constant.PROTOCAL_HTTPS)) {
                                SSLContext sslcontext =  SslContextFactory.getServerContext();
                                SSLEngine sslEngine = sslcontext.createSSLEngine();
                                sslEngine.setUseClientMode(false);
                                sslEngine.setNeedClientAuth(false);
                                channel.pipeline().addFirst(new SslHandler(sslEngine));
                            }
                            channel.pipeline().addLast(new HttpResponseEncoder());
                            channel.pipeline().addLast(new HttpRequestDecoder());
                            // Inbound bytes pass through the decoder and then the handler, while
                            // writes from the handler's context flow back through the encoder.
                            channel.pipeline().addLast(new HttpServerInboundHandler());
                        }
                    })
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_TIMEOUT, 30)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.SO_BACKLOG, 1024)
                    .option(ChannelOption.SO_RCVBUF, Constant.SERVER_SO_RCVBUF)
                    .option(ChannelOption.SO_SNDBUF, Constant.SERVER_SO_SNDBUF)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.SO_RCVBUF, Constant.SERVER_CHILD_SO_RCVBUF)
                    .childOption(ChannelOption.SO_SNDBUF, Constant.SERVER_CHILD_SO_SNDBUF);

            ChannelFuture cf = null;
            if(protocal.equals(Constant.PROTOCAL_HTTPS)){
                 cf = b.bind(Constant.HTTPS_PORT).sync();
            }else{
                 cf = b.bind(Constant.HTTP_PORT).sync();
            }
            // Blocks the calling thread until the server channel closes; the finally block then
            // releases both thread pools, and it also does this when binding fails.
            cf.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    @Override
    public void run() {
        start();
    }
}
