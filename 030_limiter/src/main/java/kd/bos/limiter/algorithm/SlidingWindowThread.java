/*
 * Applies a sliding-window limit per thread, storing a queue of request instants in ThreadTruck
 * under a key built from the scene code. check prunes instants older than the window and appends
 * the current one while fewer than maxCount remain; otherwise it throws a KDException. A refused
 * request is not recorded.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

public class SlidingWindowThread extends ThreadCount {

    private final long windowTime;
    private final static String PREFIX_QUEUE = "LIMITER_QUEUE_";
    private String threadQueueKey;

    public SlidingWindowThread(Scene scene) {
        super(scene);
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
        this.threadQueueKey= PREFIX_QUEUE + scene.getCode();
    }

    protected void check() {

        // 移除过期时间戳
        Instant now = Instant.now();
        Queue<Instant> requests = getQueue();
        // As in the per-node version, an instant exactly windowTime old is kept and still counts
        // against the limit.
        while (!requests.isEmpty() && (now.toEpochMilli() - requests.peek().toEpochMilli()) > windowTime) {
            requests.poll();
        }

        // 检查请求数量是否超过最大值
        if (requests.size() < scene.getMaxCount()) {
            // 添加当前请求时间戳
            requests.add(now);
            setQueue(requests);
        } else {
            throw new KDException(BosErrorCode.limitOverMaxCount,
                    "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + scene
                            .getMaxCount());
        }


    }

    private Queue<Instant> getQueue(){
        Object queue = ThreadTruck.get(this.threadQueueKey);
        // The first call on a thread creates an empty queue and stores it before returning it, so
        // later calls on that thread find it.
        if(queue == null){
            Queue<Instant> requests = new LinkedList<>();
            ThreadTruck.put(this.threadQueueKey,requests);
            return requests;
        }
        return (Queue<Instant>)queue;
    }

    private void setQueue(Queue<Instant> requests){
        ThreadTruck.put(this.threadQueueKey,requests);
    }
}
