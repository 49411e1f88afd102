package netty.redis;

import netty.db.RedisOperate;

import redis.clients.jedis.JedisPubSub;

public class Subscriber extends JedisPubSub {

    public void onPMessage(String pattern, String channel, String message) {
        String api_name = getApiName(message);
        RedisOperate.getInstance().send(api_name);
        RedisOperate.getInstance().del("*/" + api_name);
    }


    public String getApiName(String message) {
        if (message.indexOf("api_name") > 0) {
            message = message.substring(1, message.length() - 1);

            String[] fields = message.split(",");
            for (String s : fields) {
                if (s.indexOf("api_name") > 0) {
                    String[] pair = s.split(":");
                    // For {"api_name":"orders"} the braces are stripped, the field
                    // "api_name":"orders" is split at the colon, and the quotes come off, giving
                    // orders.
                    message = pair[1].substring(1, pair[1].length() - 1);
                    break;
                }
            }
            return message;
        } else {
            return message;
        }
    }

}
