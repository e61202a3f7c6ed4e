/*
 * Holds the queues bound to one exchange, keyed by queue name, along with a broadcast flag. The
 * router reads that flag to decide whether a publish reaches one named queue or every bound queue.
 */
package kd.bos.fake.mq.rabbitmqfake.exchange;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fake.mq.rabbitmqfake.queue.QueueFake;

public class Exchange {

    private boolean isBroadCastFlag = false;

    public boolean isBroadCast() {
        return isBroadCastFlag;
    }

    public void setBroadCast(boolean isBroadCast) {
        this.isBroadCastFlag = isBroadCast;
    }

    private Map<String, QueueFake> queues = new ConcurrentHashMap<>();


    /**
     * Keeps the first queue registered under a name. A later call with the same name leaves the
     * existing queue, and any backlog or consumer it holds, in place.
     */
    public void initQueue(String queueName, QueueFake queueFake) {
        if (!queues.containsKey(queueName)) {
            queues.put(queueName, queueFake);
        }
    }


    public QueueFake getQueue(String queueName) {
        return queues.get(queueName);
    }
    public Collection<QueueFake> getqueues(){
        return queues.values();
    }
}
