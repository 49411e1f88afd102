package netty.redis;

import netty.db.RedisOperate;

import redis.clients.jedis.JedisPubSub;

public class Subscriber extends JedisPubSub {

    public void onPMessage(String pattern, String channel, String message) {
        String api_name = getApiName(message);
        RedisOperate.getInstance().send(api_name);
        RedisOperate.getInstance().del("*/" + api_name);
    }


    public String getApiName(String pskstr) {
        if (pskstr.indexOf("api_name") > 0) {
            pskstr = pskstr.substring(1, pskstr.length() - 1);

            String[] arr1 = pskstr.split(",");
            for (String s : arr1) {
                if (s.indexOf("api_name") > 0) {
                    String[] arr2 = s.split(":");
                    pskstr = arr2[1].substring(1, arr2[1].length() - 1);
                    break;
                }
            }
            return pskstr;
        } else {
            return pskstr;
        }
    }

}
