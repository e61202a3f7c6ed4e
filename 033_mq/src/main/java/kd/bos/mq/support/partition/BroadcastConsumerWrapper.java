/*
 * Wraps another BroadcastConsumer and records broadcast outcomes in static state shared by every
 * wrapper. When the inner consumer is named "mq", it counts calls per real queue name. It also
 * remembers queues whose broadcast returned ALL, which validBroadcast reports. needBroadcastSync
 * uses the counts to select every FREQUENCY-th broadcast.
 */
package kd.bos.mq.support.partition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BroadcastConsumerWrapper implements BroadcastConsumer {

    private static Set<String> validBroadcastQueue = new HashSet<>();

    private static Map<String, AtomicInteger> mqCount = new HashMap<>();

    /**
     * Sampling interval read from a system property, defaulting to 10.
     */
    private static final int FREQUENCY = Integer.parseInt(System.getProperty("mq.queue.partition.broadcast.down.frequency", "10"));

    private final BroadcastConsumer broadcastConsumer;
    public BroadcastConsumerWrapper(BroadcastConsumer broadcastConsumer) {
        this.broadcastConsumer = broadcastConsumer;
    }

    @Override
    public String getName() {
        return "wrapper";
    }

    @Override
    public BroadcastResType broadRegisterConsumer(String region, String queueName, String queueRealName, String appId) {
        // 统计mq方式的广播次数
        if("mq".equals(broadcastConsumer.getName())) {
            AtomicInteger count = mqCount.get(queueRealName);
            if (count == null) {
                mqCount.put(queueRealName, new AtomicInteger(1));
            } else {
                count.incrementAndGet();
            }
        }
        BroadcastResType broadcastResType = broadcastConsumer.broadRegisterConsumer(region, queueName, queueRealName, appId);
        if (broadcastResType == BroadcastResType.ALL) {
            validBroadcastQueue.add(queueRealName);
        }
        return broadcastResType;
    }

    public static boolean needBroadcastSync(String queueRealName) {
        AtomicInteger count = mqCount.get(queueRealName);
        // With FREQUENCY 10, the first broadcast sets the count to 1, so this returns true only
        // once the count reaches 10, 20 and so on. The extra increment then moves the count off
        // that multiple, so repeated checks with no new broadcast return false. A count above
        // 99999 drops the entry, so the next broadcast starts again at 1.
        if(count != null && count.get() % FREQUENCY == 0) {
            if (count.get() > 99999) {
                mqCount.remove(queueRealName);
            }
            count.incrementAndGet();
            return true;
        }
        return false;
    }

    public static boolean validBroadcast(String queueRealName) {
        return validBroadcastQueue.contains(queueRealName);
    }
}
