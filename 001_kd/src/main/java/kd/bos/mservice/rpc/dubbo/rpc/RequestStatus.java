/*
 * Counts RPC requests per app id and in total, but only when Instance reports app splitting. It
 * also tells whether an app's share of the traffic exceeds one percent.
 */
package kd.bos.mservice.rpc.dubbo.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.instance.Instance;

public class RequestStatus {

    private static Map<String, AtomicLong> appRequestCountMap = new ConcurrentHashMap<>(8);

    /**
     * Starts at 1 so the ratio in isAppRequestFrequency never divides by zero.
     */
    private static AtomicLong totalRequest = new AtomicLong(1);

    public static void requestApp(String appid) {
        if(!Instance.isAppSplit()) {
            return;
        }
        if(appid == null) {return;}
        get(appid).getAndIncrement();
        totalRequest.getAndIncrement();
    }

    public static boolean isAppRequestFrequency(String appid) {
        if(!Instance.isAppSplit() || appid == null) {
            return true;
        }
        // For example, 5 requests out of 1000 in total gives 0.005, so the result is false. An
        // unseen app id gets a zero counter created here and also returns false.
        return ((double) get(appid).get() / totalRequest.get()) > 0.01;
    }

    private static AtomicLong get(String appid) {
        return appRequestCountMap.computeIfAbsent(appid,  k -> new AtomicLong(0));
    }
}
