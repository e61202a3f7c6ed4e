/*
 * Holds a per-scene sliding-window limit in memory as a lock-guarded queue of request instants,
 * with the oldest at the head because each instant is appended under the lock right after it is
 * read. allowRequest drops instants older than the window, throws a KDException when maxCount
 * remain, and otherwise records the request. removeRequest performs only the pruning, against a
 * time supplied by the caller.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;

public class SlidingWindowNode {

    private Queue<Instant> requests;
    private final Lock lock;
    private final Scene scene;
    private final long windowTime; // 在构造里预计算一次

    public SlidingWindowNode(Scene scene) {
        this.requests = new LinkedList<>();
        this.lock = new ReentrantLock();
        this.scene = scene;
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        lock.lock();
        try {
            // 移除过期时间戳
            Instant now = Instant.now();
            // The strict comparison keeps an instant exactly windowTime old; with a 1000 ms
            // window, an entry at 0 still counts at 1000 and is dropped at 1001.
            while (!requests.isEmpty() && (now.toEpochMilli() - requests.peek().toEpochMilli()) > windowTime) {
                requests.poll();
            }

            // 检查请求数量是否超过最大值
            if (requests.size() >= scene.getMaxCount()) {
                throw new KDException(BosErrorCode.limitOverMaxCount,
                    "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + scene
                        .getMaxCount());
            }

            // 添加当前请求时间戳
            requests.add(now);
        } finally {
            lock.unlock();
        }
    }

    void removeRequest(Instant now) {
        lock.lock();
        try {
            // 移除过期时间戳
            while (!requests.isEmpty() && (now.toEpochMilli() - requests.peek().toEpochMilli()) > windowTime) {
                requests.poll();
            }
        } finally {
            lock.unlock();
        }
    }

    public int getRequestSize() {
        // Read without taking the lock, so the size may be stale during a concurrent update.
        return requests != null ? requests.size() : 0;
    }
}
