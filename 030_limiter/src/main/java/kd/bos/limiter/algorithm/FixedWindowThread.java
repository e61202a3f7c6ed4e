/*
 * Applies a fixed-window limit per thread, keeping the window start in ThreadTruck under a key
 * built from the scene code and the count through the inherited getCountInThread and
 * setCountIntoThread. check increments the count while it is under maxCount and throws a
 * KDException at the limit. Once the window has elapsed, check restarts it with a count of 1 and a
 * new start time.
 */
package kd.bos.limiter.algorithm;

import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

public class FixedWindowThread extends ThreadCount {

    private final long windowTime;
    private final static String PREFIX_TIMESTAMP = "LIMITER_TIMESTAMP_";
    private String threadTimestampKey;

    public FixedWindowThread(Scene scene) {
        super(scene);
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
        this.threadTimestampKey = PREFIX_TIMESTAMP + scene.getCode();
    }

    public void check() {
        long now = System.currentTimeMillis();
        long counter = (long)getCountInThread();
        // On a thread's first call, getTimestamp stores now, so the elapsed time is 0 and the call
        // counts in a fresh window.
        if (now - getTimestamp(now) < this.windowTime) {
            if (counter < scene.getMaxCount()) {
                setCountIntoThread(counter + 1);
            } else {
                throw new KDException(BosErrorCode.limitOverMaxCount,
                    "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + counter);
            }
        } else {
            setCountIntoThread(1L);
            setTimestamp(now);
        }
    }

    private long getTimestamp(long now) {
        Object timestamp = ThreadTruck.get(this.threadTimestampKey);
        if(timestamp == null) {
            // 首次请求时记录窗口开始时间
            setTimestamp(now);
            return now;
        }
        return (long)timestamp;
    }

    private void setTimestamp(long timestamp) {
        ThreadTruck.put(this.threadTimestampKey, timestamp);
    }

}
