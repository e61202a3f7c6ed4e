/*
 * Keeps named pools of script engines, with one map for run pools and one for debug pools, so
 * callers borrow an engine and hand it back instead of building one each time. A pool must be
 * initialized before use: initialization builds the options and a transpiler pool, then creates
 * initSize warm engines by acquiring and releasing them. Engines move between freeList and
 * usingList, and instanceCount caps the total at maxSize. KingScriptEngineProxy.close calls
 * release, which resets the engine and puts it back in the free list. A background cleaner calls
 * clean to trim idle engines, and destroy closes every engine and removes the pool from its map.
 */
package kd.sdk.kingscript.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.engine.bindings.ClearConstContext;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.cache.ThreadStoreCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Collector;
import kd.sdk.kingscript.thread.local.MockThreadLocal;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.types.function.Handler0;

import org.slf4j.Logger;

/**
 * 脚本引擎池
 *
 */
@SdkScriptBound("@cosmic/bos-script/reflect/Engine")
public final class KingScriptEnginePool {
    private static final Logger logger = Logs.getLogger();
    /**
     * Pools created by get(poolName), keyed by the plain pool name; destroy removes the entry
     * through destroyHandler.
     */
    private static final Map<String, KingScriptEnginePool> runPoolMap = new ConcurrentHashMap<>();
    private static final Map<String, KingScriptEnginePool> debugPoolMap = new ConcurrentHashMap<>();
    /**
     * Total wait budget in ms for a free engine; doAcquire waits timeout / 100 = 1010 ms per
     * round, for up to 100 rounds, so about 101 s.
     */
    private static final long timeout = 101000L;

    public static KingScriptEnginePool get() {
        return get(CommonPoolNames.DEFAULT.name());
    }

    public static KingScriptEnginePool getDebug() {
        return getDebug(CommonPoolNames.DEFAULT.name());
    }

    public static KingScriptEnginePool get(String poolName) {
        // computeIfAbsent creates an uninitialized pool on first use, and later calls return the
        // same instance until destroy removes it; the caller must still call initialize before
        // acquire.
        return runPoolMap.computeIfAbsent(poolName, k -> new KingScriptEnginePool(poolName, false, runPoolMap));
    }

    public static KingScriptEnginePool getDebug(String poolName) {
        return debugPoolMap.computeIfAbsent(poolName, k -> new KingScriptEnginePool(poolName, true, debugPoolMap));
    }

    public static Set<String> getNameSet(boolean debug) {
        // Returns a copy, so later pool creation or removal does not change the returned set.
        return new HashSet<>(debug ? debugPoolMap.keySet() : runPoolMap.keySet());
    }

    private final String name;

    /**
     * True only while initialize is running; acquire and destroy poll this flag instead of
     * blocking on a lock.
     */
    private volatile boolean initializing = false;
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Defaults used until initialize overwrites them; initSize is also the floor that clean trims
     * down to.
     */
    private int initSize = 4;
    private int maxSize = 100;
    /**
     * Counts every engine created and not yet closed, whether free or in use, and is checked
     * against maxSize before a new engine is created.
     */
    private final AtomicInteger instanceCount = new AtomicInteger();

    private final LinkedList<KingScriptEngineProxy> freeList = new LinkedList<>();
    private final LinkedList<KingScriptEngineProxy> usingList = new LinkedList<>();
    /**
     * Per-thread record of the engine that thread last released, so the same thread can get the
     * same engine back on its next acquire.
     */
    private final MockThreadLocal<KingScriptEngineProxy> thLastFree = new MockThreadLocal<>();
    private KingScriptEnginePoolCleaner cleaner;

    private final boolean debug;
    private final Handler0 destroyHandler;

    private boolean autoRecreate;
    /**
     * Idle time in ms after which shouldRecreate replaces an engine; the default 72,720,000 ms is
     * 20.2 hours.
     */
    private long recreateAfterFreeTS = 72720000L;

    // 在初始化时创建
    private ScriptOptions scriptOptions;
    private BabelTranspilerPool transpilerPool;

    private KingScriptEnginePool(String poolName, boolean debug, Map<String, KingScriptEnginePool> poolMap) {
        this.debug = debug;
        // Bound to the map that created this pool, so destroying a debug pool removes it only from
        // debugPoolMap.
        destroyHandler = () -> {
            KingScriptEnginePool pool = poolMap.remove(poolName);
        };
        // The debug flag is part of the name, for example "DEFAULT" becomes "DEFAULT(debug)",
        // which keeps log lines for the two kinds apart.
        name = poolName + (debug ? "(debug)" : "");
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void initialize(int activeSize, int maxSize, ScriptInitializer initializer) {
        initialize(activeSize, maxSize, initializer, false);
    }

    public void initialize(int activeSize, int maxSize, ScriptInitializer initializer, boolean autoRecreate) {
        initialize(activeSize, maxSize, initializer, autoRecreate, recreateAfterFreeTS);
    }

    /**
     * 池初始化
     *
     * @param initSize              空闲引擎初始化数量 <br>
     * @param maxSize               最大池实例数 <br>
     * @param initializer           初始化回调 <br>
     * @param autoRecreate          是否自动重建实例 <br>
     * @param recreateAfterFreeTS   释放后间隔多长时间重建实例 <br>
     * @throws ScriptException 引擎池已初始化，抛出异常 <br>
     */
    public void initialize(int initSize, int maxSize, ScriptInitializer initializer,
                           boolean autoRecreate, long recreateAfterFreeTS) {
        // The compare-and-set lets only one caller initialize; any other call throws until destroy
        // or a failed attempt sets the flag back to false.
        if (initialized.compareAndSet(false, true)) {
            destroyed.set(false);
            initializing = true;
            try {
                // Clamps the warm count, for example initialize(10, 4, ...) creates 4 engines, not
                // 10.
                if (initSize > maxSize) {
                    initSize = maxSize;
                }
                this.initSize = initSize;
                this.maxSize = maxSize;
                this.autoRecreate = autoRecreate;
                this.recreateAfterFreeTS = recreateAfterFreeTS;

                scriptOptions = ScriptOptions.createDefault();

                if (initializer != null) {
                    initializer.initialize(scriptOptions);
                }
                // Applied after the initializer callback, so the pool kind decides debug mode even
                // if the callback changed it.
                scriptOptions.getDebugOptions().setEnabled(debug);
                logger.info(
                        "Initialize " + name + ": {initSize:" + initSize + ", maxSize:" + maxSize + ", autoRecreate:"
                                + autoRecreate + ", recreateAfterFreeTS:" + recreateAfterFreeTS
                                + ", libModules:" + Arrays.asList(scriptOptions.getLibModules()) + "}");

                // The transpiler gets its own default options that carry only the same library
                // modules as the engines.
                ScriptOptions transpilerScriptOptions = ScriptOptions.createDefault();
                for (LibModule libModule : scriptOptions.getLibModules()) {
                    transpilerScriptOptions.addModule(libModule);
                }
                transpilerPool = new BabelTranspilerPool(BabelTranspiler.create(transpilerScriptOptions));

                // Warm-up goes through acquire(false) because initializing is true and the normal
                // acquire path would wait for it to end; each engine stays in usingList until all
                // are built.
                try (final ThreadStoreCache tsc = ThreadStoreCache.create()) {
                    for (int i = 0; i < initSize; i++) {
                        KingScriptEngineProxy engine = (KingScriptEngineProxy) acquire(false);
                        onRelease(engine);
                    }
                }

                // Moves the warmed engines to the free list in one step once every one of them has
                // been created.
                freeList.addAll(usingList);
                usingList.clear();

                cleaner = new KingScriptEnginePoolCleaner(this);
                cleaner.start();
                // Cleared only after the cleaner has started, so a waiting acquire resumes only
                // when the pool is complete.
                initializing = false;
            } catch (Throwable e) {
                // Rolls back a failed initialization so that the pool can be initialized again.
                for (KingScriptEngineProxy engine : usingList) {
                    realClose(engine);
                }
                for (KingScriptEngineProxy engine : freeList) {
                    realClose(engine);
                }
                if (transpilerPool != null) {
                    transpilerPool.destroy();
                }
                usingList.clear();
                freeList.clear();
                instanceCount.set(0);
                initialized.set(false);
                initializing = false;
                // Rethrows the original error after clearing all state, so a later initialize call
                // starts from zero.
                throw e;
            }
        } else {
            throw new ScriptException("Engine pool has initialized.");
        }
    }

    public void destroy() {
        // Waits for a running initialize to finish before tearing down; an interrupt stops the
        // wait and teardown goes ahead.
        while (initializing) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
                break;
            }
        }

        // Destroys only an initialized pool, and only once, even when destroy is called from
        // several threads.
        if (initialized.get() && destroyed.compareAndSet(false, true)) {
            logger.info("Destroy " + name);

            try {
                cleaner.terminate();
                cleaner = null;

                synchronized (freeList) {
                    for (KingScriptEngineProxy engine : freeList) {
                        realClose(engine);
                    }
                    freeList.clear();
                    // Wakes threads blocked in waitForRelease; after waking they find the list
                    // empty and get a timeout error.
                    freeList.notifyAll();
                }

                synchronized (usingList) {
                    for (KingScriptEngineProxy engine : usingList) {
                        realClose(engine);
                    }
                    usingList.clear();
                }

                transpilerPool.destroy();
                instanceCount.set(0);
                initialized.set(false);
                thLastFree.clearAll();
            } finally {
                // Runs even if closing fails, so the pool always leaves its map and the next get
                // builds a new one.
                destroyHandler.accept();
                Collector.log();
            }
        }
    }

    /**
     * Called by the cleaner and skipped once destroyed; it closes at most freeList.size() -
     * initSize engines, and only those the cleaner accepts.
     */
    void clean() {
        if (!destroyed.get()) {
            synchronized (freeList) {
                if (freeList.size() > initSize) {
                    // Example: 7 free with initSize 4 gives cleanSize 3; if 5 engines can be
                    // cleaned, the sort picks the 3 oldest by last access time.
                    int cleanSize = freeList.size() - initSize;
                    List<KingScriptEngineProxy> cleanList = new ArrayList<>(cleanSize);
                    for (KingScriptEngineProxy engine : freeList) {
                        if (cleaner.canClean(engine)) {
                            cleanList.add(engine);
                        }
                    }

                    if (!cleanList.isEmpty()) {
                        if (cleanList.size() > cleanSize) {
                            // 优先清理lastAccessTime较小的engine
                            cleanList.sort((o1, o2) -> Long.compare(o1.getLastAccessTime(), o2.getLastAccessTime()));
                        }

                        int n = Math.min(cleanSize, cleanList.size());
                        for (int i = 0; i < n; i++) {
                            KingScriptEngineProxy engine = cleanList.get(i);
                            freeList.remove(engine);
                            realClose(engine);
                            // The count drops once per closed engine, which makes room for
                            // doAcquire to create another engine later.
                            instanceCount.decrementAndGet();
                        }
                    }
                }
            }
        }
    }

    private void realClose(KingScriptEngineProxy engine) {
        engine.getEngine().close();
    }

    private void checkDestroyed() {
        if (destroyed.get()) {
            throw new ScriptException("Engine pool has destroyed.");
        }
    }

    private void checkInitialized() {
        if (!initialized.get()) {
            throw new ScriptException("Engine pool has not initialized.");
        }
    }

    public KingScriptEngine acquire() {
        return acquire(true);
    }

    /**
     * Loops until it gets an engine that does not need recreating; a stale one goes to release,
     * which replaces or drops it, and the loop tries again.
     */
    private KingScriptEngine acquire(boolean checkInitialized) {
        for (;;) {
            logger.info(name + " acquire...");

            if (initializing && checkInitialized) {
                logger.info("Waiting for engine pool initialization to complete...");
                // Allows 12000 sleeps of 10 ms, which is 120 s, the 2 minutes named in the
                // message.
                int round = 12000;
                while (initializing && round-- > 0) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        throw new ScriptException(e);
                    }
                }

                if (initializing) {
                    throw new EnginePoolNotReadyException(
                            "Waiting for engine pool initialization timeout(2min), please try later.");
                }
            }

            KingScriptEngineProxy engine = doAcquire();
            if (!autoRecreate || !shouldRecreate(engine)) {
                onRequire(engine);
                logger.info(name + " acquired: " + engine);
                return engine;
            }

            // The engine is already in usingList, and release removes it from there before
            // replacing or dropping it.
            release(engine);
        }
    }

    private void onRequire(KingScriptEngineProxy engine) {
        KingScriptEngineImpl impl = (KingScriptEngineImpl) engine.getEngine();
        // Ties the engine to the borrowing thread; onRelease clears this tie after making sure the
        // engine has been left.
        impl.setOwnThread(Thread.currentThread());
    }

    private void onRelease(KingScriptEngineProxy engine) {
        KingScriptEngineImpl impl = (KingScriptEngineImpl) engine.getEngine();
        impl.ensureLeaved();
        impl.setOwnThread(null);
    }

    private KingScriptEngineProxy doAcquire() {
        checkInitialized();
        checkDestroyed();
        // Prefers the engine this thread last released, but only if it is still free, because
        // another thread may have taken it or the cleaner may have closed it.
        KingScriptEngineProxy engine = thLastFree.get();
        if (engine != null) {
            synchronized (freeList) {
                if (freeList.contains(engine)) {
                    thLastFree.remove();
                    freeList.remove(engine);
                } else {
                    engine = null;
                }
            }
        }

        if (engine == null) {
            int round;
            synchronized (freeList) {
                if (!freeList.isEmpty()) {
                    // Next choice is the head of the free list, which is where release puts reused
                    // engines.
                    engine = freeList.removeFirst();
                }
                int N = 100;
                long perTimeout = timeout / N;
                round = 0;

            }
            while (engine == null) {
                round++;
                // Checks again inside the lock, so two threads cannot both pass the maxSize check
                // and create one engine too many.
                if (instanceCount.get() < maxSize) {
                    synchronized (instanceCount) {
                        if (instanceCount.get() < maxSize) {
                            engine = createKingScriptEngineProxy(null);
                            instanceCount.incrementAndGet();
                        }
                    }
                }

                if (engine == null) {
                    try {
                        engine = waitForRelease(timeout / 100);
                        // One successful wait ends the loop; a timeout exception retries, and
                        // creation is tried again before the next wait.
                        break;
                    } catch (Exception e) {
                        if (round < 100) {
                            continue;
                        } else {
                            throw new ScriptException(
                                    "No free engine(pool=" + maxSize + "): "
                                            + freeList.size() + "|" + usingList.size(),
                                    e);
                        }
                    }
                }
            }
        }

        // Every engine handed out, whether reused, created or received after a wait, is recorded
        // as in use.
        synchronized (usingList) {
            usingList.add(engine);
        }
        return engine;
    }

    private KingScriptEngineProxy createKingScriptEngineProxy(KingScriptEngine engine) {
        if (engine == null) {
            // New engines share the pool's options and take a transpiler from the shared
            // transpiler pool when they ask for one.
            engine = KingScriptEngineImpl.create(scriptOptions, () -> transpilerPool.acquire(), this);
        }
        return new KingScriptEngineProxy((KingScriptEngineImpl) engine, this);
    }

    private KingScriptEngineProxy waitForRelease(long timeout) throws Exception {
        synchronized (freeList) {
            if (freeList.isEmpty()) {
                // A single wait with no loop, so it can return early; an empty list afterwards
                // counts as a timeout for the caller to retry.
                freeList.wait(timeout);
            }

            if (freeList.isEmpty()) {
                throw new ScriptException("wait for release timeout: " + timeout + "ms");
            } else {
                return freeList.removeFirst();
            }
        }
    }

    void release(KingScriptEngineProxy engine) {
        logger.info(name + " release " + engine);
        onRelease(engine);
        // After destroy the engine is closed instead of pooled, and the thread slot is cleared
        // only if it still points at this engine.
        if (destroyed.get()) {
            realClose(engine);
            if (thLastFree.get() == engine) {
                thLastFree.remove();
            }
        } else {
            synchronized (usingList) {
                usingList.remove(engine);
            }
            boolean createNew = false;
            if (autoRecreate && shouldRecreate(engine)) {
                realClose(engine);
                // A stale engine is replaced only while the total is below initSize, and the count
                // stays the same; otherwise it is dropped and the count goes down.
                if (instanceCount.get() < initSize) {
                    engine = createKingScriptEngineProxy(null);
                    createNew = true;
                } else {
                    engine = null;
                    instanceCount.decrementAndGet();
                }
            } else {
                ((KingScriptEngineImpl) engine.getEngine()).fireOnClosed(engine);
                reset(engine);
                // Wraps the same engine in a new proxy, so the proxy that was closed stays closed
                // and the borrower cannot use it again.
                engine = createKingScriptEngineProxy(engine.getEngine());
            }

            synchronized (freeList) {
                if (engine != null) {
                    // Reused engines go to the head and fresh replacements to the tail, so the
                    // next acquirer gets an engine that has already been used.
                    if (createNew) {
                        freeList.addLast(engine);
                    } else {
                        freeList.addFirst(engine);
                    }
                    thLastFree.set(engine);
                }
                // Notifies even when the engine was dropped, so waiters wake up and retry, and may
                // create a new engine in the freed slot.
                freeList.notifyAll();
            }
        }
    }

    private void reset(KingScriptEngineProxy engine) {
        // Bindings are cleared inside a ClearConstContext, which try-with-resources opens and
        // closes around the clear.
        try (ClearConstContext clearCtx = ClearConstContext.setup()) {
            engine.getBindings().clear();
        }
    }

    private boolean shouldRecreate(KingScriptEngineProxy engine) {
        // True when the borrower called forceClose, or when more than recreateAfterFreeTS ms have
        // passed since the last access; release and acquire check this only when autoRecreate is
        // on.
        return engine.isForceClose() || System.currentTimeMillis() - engine.getLastAccessTime() > this.recreateAfterFreeTS;
    }

    public String getName() {
        return name;
    }

    public int getFreeSize() {
        return freeList.size();
    }

    public int getActiveSize() {
        return usingList.size();
    }

    public int getTotalSize() {
        return usingList.size() + freeList.size();
    }

    public int getInitSize() {
        return initSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
