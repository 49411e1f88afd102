/*
 * Reads an authentication server's HTTP reply and acts on the JSON it carries. Body chunks gather
 * in byteList until LastHttpContent; then they are joined, the channel is closed, and the JSON is
 * parsed in the close listener. A code of 0 ends the process. Otherwise the "data" string is
 * hashed with MD5 and compared with Constant.API_STR, and Constant.USR_ID and Constant.API_LIST
 * are rebuilt only when the hash differs. On the first load it also sends expiry mail, a daily
 * expiry check, a 30-second heartbeat and a periodic re-authentication, and each re-authentication
 * goes through HttpClientNetty.sendAuth with a new AuthHandler.
 */
package netty.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import netty.config.Constant;
import netty.model.LoginHistory;
import netty.model.User;
import netty.model.jsonview.AuthJsonView;
import netty.util.LocalMacIp;
import netty.util.MD5;
import netty.util.MailUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证服务端的信息接收处理
 */
@ChannelHandler.Sharable
public class AuthHandler extends ChannelHandlerAdapter {
    private Logger logger = LoggerFactory.getLogger(AuthHandler.class);
    /**
     * Holds body bytes across HttpContent messages until LastHttpContent arrives. It is not
     * cleared after joining, and each periodic re-authentication builds a fresh handler with its
     * own list.
     */
    public List<byte[]> byteList = new CopyOnWriteArrayList<>();
    private int contentLength=0;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long PERIOD_DAY = 86400000L;

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        /*接收来自服务器的信息*/
        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;
            // Any status other than 200 closes the connection, but the Content-Length read below
            // still runs for this message.
            if (response.status().code() != 200) {
                ctx.close();
            }
            // getInt falls back to 0 when the header is absent, for example on a chunked reply.
            contentLength = response.headers().getInt(HttpHeaderNames.CONTENT_LENGTH, 0);
        } else if (msg instanceof LastHttpContent) {
            ByteBuf buf = (ByteBuf)((LastHttpContent) msg).content();
            // readBytes drains every readable byte, so this loop copies the final chunk in one
            // pass.
            while (buf.isReadable()) {
                byte[] bs = new byte[buf.readableBytes()];
                buf.readBytes(bs);
                byteList.add(bs);
            }
            // The buffer is released once its bytes are copied, and the message is not passed
            // further down the pipeline.
            buf.release();

            // Math.addExact throws ArithmeticException on int overflow instead of wrapping. For
            // example, chunks of 3 and 5 bytes give 8.
            int totalLength = 0;
            for (byte[] bArray : byteList) {
                totalLength = Math.addExact(totalLength, bArray.length);
            }
            byte[] byteSave = new byte[totalLength];
            // i is the write offset into byteSave, so chunks of 3 and 5 bytes land at offsets 0
            // and 3.
            int i = 0;
            for(byte[] bArray : byteList){
                System.arraycopy(bArray, 0, byteSave, i, bArray.length);
                i +=bArray.length;
            }

            // Parsing waits until the close completes and runs in the listener, using the byteSave
            // array captured from above.
            ctx.close().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode root = mapper.readTree(byteSave);
                    // If the reply has no "code" field, get returns null and asInt throws, so the
                    // listener fails before any branch runs.
                    int code = root.get("code").asInt();
                    // A code of 0 means authentication failed: a mail is sent on this thread and
                    // the process exits with status 1.
                    if (code == 0) {//认证失败
                        String message = root.get("message").asText();
                        new MailUtil("用户验证失败,请检查用户名和密码.").run();
                        logger.warn("用户验证失败..");
                        logger.trace("---------" + message + "---------");
                        System.exit(1);
                    } else {
                        boolean flag = true;//标识是否为第一次请求该用户的api
                        // API_STR holds the MD5 of the last accepted data string. While it is
                        // empty no list has been loaded yet, so this is the first load.
                        if (!Constant.API_STR.equals("")) {
                            flag = false;
                        }
                        // "data" is itself JSON carried as text, and it is parsed a second time
                        // below.
                        String data = root.get("data").asText();;
                        String md5Str = MD5.getMD5Str(data);
                        logger.info("从验证服务器获取最新api列表");
                        // An unchanged hash returns early and leaves USR_ID, API_LIST and all
                        // schedules untouched.
                        if (Constant.API_STR.equals(md5Str)) {
                            return;
                        }
                        Constant.API_STR = md5Str;
                        JsonNode root1 = mapper.readTree(data);
                        Constant.USR_ID = root1.get("usrId").asInt();
                        // Each usrApis element adds apiInfo.apiEname as a key with expire as its
                        // value. sendDueApi compares expire with currentTimeMillis, so it is read
                        // as epoch milliseconds.
                        Iterator<JsonNode> jn = root1.get("usrApis").iterator();
                        List<String> apis = new ArrayList<String>();
                        while (jn.hasNext()) {
                            JsonNode js = jn.next();
                            JsonNode apiInfo = js.get("apiInfo");
                            String apiName = apiInfo.get("apiEname").asText();
                            apis.add(apiName);
                            Long expire = js.get("expire").asLong();
                            // On the first load every name is simply put. On later loads replace
                            // and put both end with the name mapped to the new expiry.
                            if (flag) {
                                Constant.API_LIST.put(apiName, (Long) expire);
                                continue;
                            }
                            if (Constant.API_LIST.containsKey(apiName)) {
                                Constant.API_LIST.replace(apiName, expire);
                            } else {
                                Constant.API_LIST.put(apiName, expire);
                            }
                        }

                        // Removes names that are absent from this reply, so API_LIST ends as
                        // exactly the received set. For example, holding {a,b} and receiving {b,c}
                        // leaves {b,c}.
                        Iterator it = Constant.API_LIST.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Long> m = (Map.Entry<String, Long>) it.next();
                            if (!apis.contains(m.getKey())) {
                                Constant.API_LIST.remove(m.getKey());
                            }
                        }
                        logger.info("api列表已更新到最新");

                        // Runs only on the first load. Later refreshes from the periodic
                        // re-authentication have flag false and only update the list.
                        if (flag) {
                            // IP and MAC are read once here and reused by every heartbeat.
                            final String ip = LocalMacIp.getLocalIP();
                            final String mac = LocalMacIp.getLocalMac();

                            // A non-null result means at least one API expires within three days.
                            // The mail goes out now, and the check is then made again daily.
                            String content = sendDueApi();
                            if (content != null) {
                                new Thread(new MailUtil(content)).start();
                                //启动定时任务
                                scheduleApiCheck(content);
                            }

                            // Posts a LoginHistory with USR_ID and the current epoch seconds to
                            // HEARTBEAT_API on port 80. sendAuth blocks until that channel closes,
                            // and with scheduleAtFixedRate a slow run delays the next one rather
                            // than overlapping it.
                            Runnable logThread = new Runnable() {
                                public void run() {
                                    LoginHistory loginHistory = new LoginHistory(Constant.USR_ID,
                                            System.currentTimeMillis() / 1000, ip, mac);
                                    try {
                                        String json = mapper.writeValueAsString(loginHistory);
                                        HttpClientNetty.sendAuth(Constant.SERVER_DOMAIN,
                                                80, Constant.HEARTBEAT_API, HttpMethod.POST, json, new HeartBeatHandler());
                                    } catch (JsonProcessingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            ScheduledExecutorService scheduledService = Executors.newSingleThreadScheduledExecutor();
                            scheduledService.scheduleAtFixedRate(logThread, 0, 30, TimeUnit.SECONDS);

                            // Re-authenticates every AUTH_GETAPI_TIME seconds, starting after one
                            // period. A fresh AuthHandler refreshes the list when the data
                            // changes. If serialization fails, json stays "" and is still sent.
                            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
                                public void run() {
                                    // DEFAULT_VIEW_INCLUSION is false with the
                                    // AuthJsonView.Default view, so only user fields tagged for
                                    // that view are written.
                                    User user = new User(Constant.USERNAME, Constant.PWD);
                                    ObjectMapper mapper = new ObjectMapper();
                                    mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
                                    String json = "";
                                    try {
                                        json = mapper.writerWithView(AuthJsonView.Default.class)
                                                .writeValueAsString(user);
                                    } catch (JsonProcessingException e) {
                                        e.printStackTrace();
                                    }
                                    HttpClientNetty.sendAuth(Constant.AUTH_DOMAIN, Constant.AUTH_PORT, Constant.AUTH_API,
                                            HttpMethod.POST, json, new AuthHandler());
                                }
                            }, Constant.AUTH_GETAPI_TIME, Constant.AUTH_GETAPI_TIME, TimeUnit.SECONDS);
                        }
                    }
                }
            });
        }else if(msg instanceof HttpContent){
            ByteBuf buf = (ByteBuf) ((DefaultHttpContent) msg).content();
            while (buf.isReadable()) {
                byte[] bs = new byte[buf.readableBytes()];
                buf.readBytes(bs);
                byteList.add(bs);
            }
            buf.release();
        }
    }

    /**
     * Collects APIs whose expiry lies strictly between now and three days ahead and shows the
     * whole days left plus one. For example, 30 hours left gives 108000000 / 86400000 = 1, shown
     * as 2 days. Expired entries, and those three or more days out, are skipped. Returns null when
     * none qualify, otherwise the lines joined with "</br>" as the mail body.
     */
    private String sendDueApi() {
        long d = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = Constant.API_LIST.entrySet().iterator();
        List<String> api_emails = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<String, Long> m = it.next();
            long redu = m.getValue() - d;
            if (redu > 0 && redu < 3 * PERIOD_DAY) {
                api_emails.add(m.getKey() + " 于" + (redu / PERIOD_DAY + 1) + "天后过期");
            }
        }

        if (api_emails.isEmpty()) {
            return null;
        } else {
            String content = String.join("</br>", api_emails);
            return content;
        }
    }

    /**
     * Every day at 14:05 mails the APIs that then expire within three days, if any, starting today
     * if that time has not yet passed, otherwise tomorrow. For example, at 15:00 the first run is at
     * 14:05 the next day.
     */
    public void scheduleApiCheck(String content) {
        Calendar calendar = Calendar.getInstance();
        //设置为当天14:05:00
        calendar.set(Calendar.HOUR_OF_DAY, 14);
        calendar.set(Calendar.MINUTE, 5);
        calendar.set(Calendar.SECOND, 0);
        Date date = calendar.getTime(); //第一次执行定时任务的时间
        //如果第一次执行定时任务的时间小于当前的时间
        //此时要在第一次执行定时任务的时间加一天，以便此任务在下个时间点执行。
        if (date.before(new Date())) {
            date = this.addDay(date, 1);
        }

        // new Timer() starts a non-daemon thread. Runs repeat with a fixed delay of one day after
        // each run ends.
        Timer timer = new Timer();
        //安排指定的任务在指定的时间开始进行重复的固定延迟执行。
        timer.schedule(new TimerTask() {
            public void run() {
                // The check is recomputed from the current API_LIST on each run, so expiries
                // refreshed by re-authentication are picked up.
                String current = sendDueApi();
                if (current != null) {
                    new MailUtil(current).run();
                }
            }
        }, date, PERIOD_DAY);
    }

    /**
     * Calendar.add rolls over month and year, so Jan 31 plus 1 gives Feb 1.
     */
    public Date addDay(Date date, int num) {
        Calendar startDT = Calendar.getInstance();
        startDT.setTime(date);
        startDT.add(Calendar.DAY_OF_MONTH, num);
        return startDT.getTime();
    }

    /**
     * Logs and closes the channel. If no LastHttpContent has arrived, no parsing listener is
     * registered and nothing is updated.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx,
                                Throwable cause) throws Exception {
        logger.error("验证服务器应答处理出错", cause);
        ctx.close();
    }
}
