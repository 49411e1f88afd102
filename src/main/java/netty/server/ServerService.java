/*
 * Routes each request URL to a backend server, to a Redis cache, or to an error response, and
 * writes responses back to the client. doService checks the path shape, then checks a time-limited
 * allow list. It serves a cached body when Redis holds one under the request's cache key and no
 * update is flagged, and otherwise forwards the URL through HttpClientNetty. The cache key is
 * built from the database name, the resource name and the allowed query parameters.
 */
package netty.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import netty.client.HttpClientNetty;
import netty.config.Constant;
import netty.db.RedisOperate;
import netty.httpEntity.UrlStr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerService {
    public static Logger log = LoggerFactory.getLogger(ServerService.class);

    public void doService(final ChannelHandlerContext serverCtx, String url) throws Exception {
        UrlStr us = null;
        // split keeps the leading empty string, so "/db/users/q" gives ["", "db", "users", "q"],
        // length 4; four-part paths under /base/, /flow/, /feed/ or /db/ and three-part /file/
        // paths enter this branch.
        if ((url.split("/").length == 4 && (url.startsWith("/base/") || url.startsWith("/flow/") || url.startsWith("/feed/") || url.startsWith("/db/"))) || (url.split("/").length == 3 && url.startsWith("/file/"))) {
            if (!url.startsWith("/file/")) {
                // 校验权限并将请求转发至服务器
                us = new UrlStr(url);
                boolean flag = false;
                // An entry grants access only when its key equals the resource name and its value,
                // read as epoch milliseconds, is still in the future; an expired entry denies
                // access just as a missing one does.
                for (Map.Entry<String, Long> map : Constant.API_LIST.entrySet()) {
                    if (us.getResourceName().equals(map.getKey()) && System.currentTimeMillis() < map.getValue()) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    boolean isToServer = false;
                    try {
                        isToServer = RedisOperate.getInstance().isToServer(us.getResourceName(),Constant.REDIS_NOTICE);
                        if (isToServer) {
                            log.info("{api_name: " + us.getResourceName() + "} 有更新");
                        }
                    } catch (Exception e) {
                        log.info("-----------isToServer错误");
                    }
                    Object cached = null;
                    try {
                        cached = getByUrl(serverCtx, us);
                    } catch (Exception e) {
                        log.info("-----------getByUrl错误");
                        serverCtx.close();
                        return;
                    }
                    // Forwards to the backend when Redis flags an update for this resource or the
                    // cache has no entry; the non-short-circuit | evaluates both operands.
                    if ((isToServer | cached==null) ) {
                        url = Constant.SERVER_URL + url;
                        HttpClientNetty.send(serverCtx, url);
                    } else {
                        this.createResponse(cached, serverCtx, HttpResponseStatus.OK, Constant.CLIENT_SOURCE);
                    }
                } else {
                    log.warn("{url:"+url+"没有权限访问资源");
                    this.createResponse(null, serverCtx, HttpResponseStatus.FORBIDDEN, Constant.CLIENT_SOURCE);
                }
            } else {
                // File paths skip the allow-list and cache checks and are forwarded directly.
                url = Constant.SERVER_URL + url;
                HttpClientNetty.send(serverCtx, url);
            }

        } else if (url.split("/").length == 3 && url.startsWith("/feed/")) {
            // Three-part /feed/ paths are also forwarded without allow-list or cache checks.
            url = Constant.SERVER_URL + url;
            HttpClientNetty.send(serverCtx, url);
        } else {
            log.warn("{url:"+url+"不符合规则");
            this.createResponse(null, serverCtx, HttpResponseStatus.BAD_REQUEST, Constant.CLIENT_SOURCE);
        }

    }

    /**
     * 响应用户的http请求
     *
     * @param body 响应内容（byte数组）
     * @param serverCtx 客户端连接上下文
     * @throws Exception
     */
    public void createResponse(Object body, final ChannelHandlerContext serverCtx, HttpResponseStatus status, final String source) throws Exception {
        final Date d1=new Date();
        // A non-null body or an OK status takes the chunked path; the body must then be a byte[],
        // because its length sets Content-Length and it is cast again below.
        if (body != null || status .equals(HttpResponseStatus.OK)) {
            String contentType = "text/plain;charset=utf-8";
            //响应对象
            DefaultHttpResponse shr = new DefaultHttpResponse(HttpVersion.HTTP_1_1,status);

            // 设置keepalive连接
            shr.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            // 以当前时间戳设置cookie头
            shr.headers().set(HttpHeaderNames.COOKIE, (new Date().getTime() + ""));
            shr.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
            shr.headers().addInt(HttpHeaderNames.CONTENT_LENGTH, ((byte[]) body).length);
            serverCtx.writeAndFlush(shr).addListener(new GenericFutureListener<ChannelFuture>() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                }
            });

            // 不能一下操作太大的byte数组 所以得分段
            int per = Constant.SERVER_PER_RESPONSE;

            int i = 0;
            // ISO-8859-1 maps each byte to one char and back, so the chunks carry the body's bytes
            // unchanged, whatever its encoding.
            String s = new String((byte[]) body, "ISO-8859-1");
            // The loop ends only through the break: each pass sends one full chunk of per chars
            // while more than per remain, and the tail, which is empty for an empty body, is sent
            // after the loop. With 10 bytes and per 4, chunks [0,4) and [4,8) go out, i=2 breaks,
            // and [8,10) follows.
            while (i <= s.length() / per | s.length() % per != 0) {
                if (s.length() - per * i <= per) {
                    break;
                }
                byte[] bs = s.substring(i * per, i * per + per).getBytes("ISO-8859-1");

                ByteBuf byteBuf = serverCtx.alloc().buffer().writeBytes(bs);
                DefaultHttpContent dhc = new DefaultHttpContent(byteBuf);
                serverCtx.writeAndFlush(dhc).addListener(new GenericFutureListener<ChannelFuture>() {

                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                    }
                });

                i++;
            }
            byte[] bs = s.substring(i * per, s.length()).getBytes("ISO-8859-1");
            ByteBuf byteBuf = serverCtx.alloc().buffer().writeBytes(bs);
            DefaultHttpContent dhc = new DefaultHttpContent(byteBuf);
            serverCtx.writeAndFlush(dhc);
            // 将字节流全部发送完毕之后一定要 以一个空的content结束
            serverCtx.writeAndFlush(DefaultLastHttpContent.EMPTY_LAST_CONTENT).addListener(new GenericFutureListener<ChannelFuture>() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    // The connection is closed once the empty last content is written, so each
                    // response ends its connection; source only selects which timing message is
                    // logged against d1.
                    if (source.equals(Constant.SERVER_SOURCE)) {
                        log.info("客户端数据接收完毕");
                        log.info("从服务端获取数据耗时："+(new Date().getTime()-d1.getTime())+"ms");
                    }else{
                        log.info("从客户端获取数据耗时：" + (new Date().getTime() - d1.getTime()) + "ms");
                    }
                    serverCtx.close();
                }
            });

        } else {
            // Non-OK responses without a body carry only the status line, and the connection
            // closes after the write.
            DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
            response.setDecoderResult(DecoderResult.SUCCESS);
            serverCtx.writeAndFlush(response).addListener(new GenericFutureListener<ChannelFuture>() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    serverCtx.close(); // 响应完成后关闭客户端连接
                }
            });

        }

    }

    /**
     * Returns what Redis holds under the request's cache key, passing Constant.REDIS_WR to
     * RedisOperate.get; doService treats a null result as a cache miss.
     */
    public  Object getByUrl(ChannelHandlerContext serverCtx, UrlStr us) throws Exception {
        String key=getCacheKey(serverCtx,us);
        return RedisOperate.getInstance().get(key, Constant.REDIS_WR);
    }

       /**
     * 解析参数并生成map
     *
     * @param us 请求url
     * @return 允许的参数map
     */
    public Map<String, String> buildParamMap(ChannelHandlerContext serverCtx,UrlStr us) throws Exception {
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        try {
        String params = us.getParam();

        String[] ps = params.split("&");

        for (int i = 0; i < ps.length; i++) {
            // Limit -1 keeps an empty value, so "a=" gives ["a", ""]; a pair with no '=' gives one
            // element, so reading paArr[1] throws for an allowed name and the request gets a 400.
            String[] paArr = ps[i].split("=", -1);
            String p = paArr[0].trim().toLowerCase();
            // The lower-cased name must start with an ALLOW_PARAMS entry; kept names retain their
            // original case and query order, and a repeated name keeps its first position but its
            // last value.
            if (Constant.ALLOW_PARAMS.stream().anyMatch(ap -> (p.startsWith(ap) || p.equals(ap)))) {
                paramMap.put(paArr[0].trim(), paArr[1].trim());
            }
        }
        return paramMap;
    } catch (Exception e) {
        log.error(us.getUrl() + "转换错误");
        this.createResponse(null, serverCtx, HttpResponseStatus.BAD_REQUEST, Constant.CLIENT_SOURCE);
            throw e;
        }
    }

    public String getCacheKey(ChannelHandlerContext serverCtx,UrlStr us) throws Exception {
        String resourceName = us.getResourceName();
        Map<String, String> paramMap = buildParamMap(serverCtx,us);
        // full全量或增量参数不参与cachekey，先去掉，之后再放回map
        String fullUpper = paramMap.remove("FULL");
        String fullLower = paramMap.remove("full");
        // 根据db名、resource名和参数生成cachekey:dbName/resourceName&key=value&......
        StringBuilder cacheKey = new StringBuilder(us.getDbName() + "/");
        cacheKey.append(resourceName + "&");
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            cacheKey.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        // Drops the final '&': database "db1", resource "users" and query "id=3&full=1" yield
        // "db1/users&id=3", and with no kept parameters the key is "db1/users".
        cacheKey.setLength(cacheKey.length() - 1);
        paramMap.put("FULL", fullUpper);
        paramMap.put("full", fullLower);
        return cacheKey.toString();
    }
}
