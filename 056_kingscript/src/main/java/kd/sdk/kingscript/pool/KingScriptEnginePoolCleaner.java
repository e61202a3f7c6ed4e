/*
 * Runs a daemon thread that wakes every interval milliseconds and calls the pool's clean, which
 * asks canClean whether an engine has been idle too long. start must be called before terminate,
 * because terminate interrupts the thread that start creates.
 */
package kd.sdk.kingscript.pool;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.log.Logs;

/**
 * 引擎池清理任务: 定期关闭空闲过久、超出初始数量的引擎。
 */
final class KingScriptEnginePoolCleaner {

    @ConfigurableItem(desc = "引擎池清理间隔(ms)")
    static final String CONFIG_INTERVAL = "kingscript.pool.clean.interval";
    @ConfigurableItem(desc = "空闲多久(ms)的引擎可被清理")
    static final String CONFIG_IDLE = "kingscript.pool.clean.idle";

    private final KingScriptEnginePool pool;
    /**
     * Both values are read from system properties once per cleaner; unless set, runs are 60000 ms
     * apart and the idle limit is 600000 ms.
     */
    private final long interval = Long.getLong(CONFIG_INTERVAL, 60 * 1000L);
    private final long idle = Long.getLong(CONFIG_IDLE, 10 * 60 * 1000L);
    private volatile boolean terminated;
    private Thread thread;

    KingScriptEnginePoolCleaner(KingScriptEnginePool pool) {
        this.pool = pool;
    }

    void start() {
        thread = new Thread(() -> {
            while (!terminated) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    pool.clean();
                } catch (Exception e) {
                    Logs.getLogger().warn(pool + " clean error: " + e.getMessage(), e);
                }
            }
        });
        thread.setDaemon(true);
        thread.setName("KingScript-PoolCleaner-" + pool.getName());
        thread.start();
    }

    void terminate() {
        terminated = true;
        thread.interrupt();
    }

    /**
     * The test is strictly greater: with the default limit, an engine last used 600000 ms ago is
     * kept, while one at 600001 ms may be cleaned.
     */
    boolean canClean(KingScriptEngineProxy engine) {
        return System.currentTimeMillis() - engine.getLastAccessTime() > idle;
    }
}
