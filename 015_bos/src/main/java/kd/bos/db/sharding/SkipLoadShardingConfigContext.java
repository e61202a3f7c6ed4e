/*
 * A thread-scoped marker: create opens it on the current thread through ThreadScope, and get
 * returns the one set there, or null when none has been set.
 */
package kd.bos.db.sharding;

import kd.bos.thread.ThreadScope;

/**
 * While open on a thread, loadShardingConfigs returns at once on that thread (the loader's own
 * queries must not load the configs again).
 */
public final class SkipLoadShardingConfigContext extends ThreadScope<SkipLoadShardingConfigContext> {

    /**
     * There is one ThreadLocal value per thread, so opening the marker on one thread leaves
     * loading on other threads unaffected.
     */
    private static final ThreadLocal<SkipLoadShardingConfigContext> current = new ThreadLocal<>();

    private SkipLoadShardingConfigContext() {
        super(current);
    }

    public static SkipLoadShardingConfigContext create() {
        return new SkipLoadShardingConfigContext();
    }

    public static SkipLoadShardingConfigContext get() {
        return current.get();
    }
}
