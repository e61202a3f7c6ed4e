/*
 * Limits requests per scene inside one JVM with a fixed window kept in memory and guarded by a
 * lock. allowRequest first checks the calling class against the scene's include and exclude
 * package lists, taken from the current stack trace. It returns without counting when the caller
 * is not included or is excluded. A counted request either opens a new window, which resets the
 * count to 1 and the start to now, or increments the count while it is below maxCount and
 * otherwise throws a KDException.
 */
package kd.bos.limiter.algorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;
import kd.bos.util.StringUtils;

public class FixedWindowNode {

    /**
     * The stack frame examined for the caller's class; on JVMs that list getStackTrace first,
     * frames 1 and 2 are the filter method and allowRequest, so index 4 is two calls above
     * allowRequest.
     */
    public static final int STACK_LEVEL_INDEX = 4;  // 查询堆栈索引

    private int counter;        // 当前时间窗口内的请求计数
    private final Lock lock;
    private final Scene scene;
    private long timestamp;        // 当前时间窗口的开始时间
    private final long windowTime; // 在构造里预计算一次

    public FixedWindowNode(Scene scene) {
        this.lock = new ReentrantLock();
        this.scene = scene;
        this.timestamp = System.currentTimeMillis();
        this.windowTime =
            TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {

        if (!this.isIncludePackEnable() || !this.isExcludePackEnable())
            return;

        lock.lock();
        try {
            long now = System.currentTimeMillis();
            // Elapsed time below windowTime stays in the current window; for example, with a 1000
            // ms window started at t, a request at t+999 counts there and a request at t+1000
            // starts a new window.
            if (now - timestamp < windowTime) {
                if (counter < scene.getMaxCount()) {
                    counter++;
                } else {
                    throw new KDException(BosErrorCode.limitOverMaxCount,
                        "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + counter);
                }
            } else {
                // The request that opens a window is admitted without being compared against
                // maxCount.
                counter = 1;
                timestamp = now;
            }
        } finally {
            lock.unlock();
        }
    }

    private boolean isIncludePackEnable() {
        boolean ret = false;
        // An empty include setting means every caller is included.
        if(StringUtils.isEmpty(this.scene.getIncludePackage()))
            return true;

        StackTraceElement[] stackTraceElements =
            Thread.currentThread().getStackTrace();
        // When the stack is too short to reach that frame, the caller counts as not included and
        // the request is not limited.
        if(stackTraceElements.length > STACK_LEVEL_INDEX){
            String className = stackTraceElements[STACK_LEVEL_INDEX].getClassName();
            List<String> includePackages = this.scene.getIncludePackages();
            if(includePackages != null && includePackages.size() > 0){
                for(String pack : includePackages){
                    // Matching is by substring of the fully qualified class name, so an entry also
                    // matches any class whose name merely contains it.
                    if(className.contains(pack)){
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    private boolean isExcludePackEnable() {
        boolean ret = true;
        if(StringUtils.isEmpty(this.scene.getExcludePackage()))
            return true;

        StackTraceElement[] stackTraceElements =
                Thread.currentThread().getStackTrace();
        // A short stack leaves ret true, so the caller is treated as not excluded.
        if(stackTraceElements.length > STACK_LEVEL_INDEX){
            String className = stackTraceElements[STACK_LEVEL_INDEX].getClassName();
            List<String> excludePackages = this.scene.getExcludePackages();
            if(excludePackages != null && excludePackages.size() > 0){
                for(String pack : excludePackages){
                    if(className.contains(pack)){
                        ret = false;
                        break;
                    }
                }
            }
        }

        return ret;
    }

}
