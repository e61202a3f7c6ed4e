/*
 * Binds the XDB sharding layer to the platform and loads the sharding configuration. setupXDB maps
 * configuration keys to XDBConfig and registers the table manager, the SQL cache, the config
 * provider and an XDBExternal bridge to TX and DB. It also sets up the distributed lock, the ID
 * generator, event-bus handlers and the reload and table-cache listeners. loadShardingConfigs
 * fills the provider for the current runtime with one loading thread at a time, and
 * reloadShardingConfig replaces one entity's configs when notified. Both use the provider created
 * in setupXDB, so setupXDB must run first.
 */
package kd.bos.db.sharding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablecache.ChangeTableCacheNotifier;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockFactory;
import kd.bos.dlock.DLockType;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEventHandler;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.util.Closeable;

final class ShardingManagerImpl implements ShardingManager {

    /**
     * Process-wide singleton, since the constructor is private.
     */
    protected static final ShardingManagerImpl INSTANCE = new ShardingManagerImpl();

    private static final Log log = LogFactory.getLog(ShardingManagerImpl.class);

    /**
     * Null until setupXDB assigns it. The same object is registered in XDBConfig.setup and filled
     * by loadShardingConfigs and reloadShardingConfig.
     */
    private TentantAccountShardingConfigProvider shardingConfigProvider;

    /**
     * Kept so that reloadShardingConfig can clear the SQL cache that XDB uses.
     */
    private TentantAccountShardingSQLCacheFactory shardingSQLCacheFactory;

    private ShardingManagerImpl() {

    }

    @Override
    public void setupXDB(int queryFetchSize) {
        XDBConfig xconfig = XDBConfig.get();
        // Each observe call binds a configuration key, with its default, to an XDBConfig setter.
        ConfigurationUtil.observeBoolean("xdb.enable", false, v -> xconfig.setEnableSharding(v));
        ConfigurationUtil.observeBoolean("xdb.shardingSameGroupTable", true,
                v -> xconfig.setShardingSameGroupTable(v));
        ConfigurationUtil.observeBoolean("xdb.devmode", false, v -> xconfig.setDevMode(v));
        ConfigurationUtil.observeBoolean("xdb.pkseg", false, v -> xconfig.setPkSeg(v));
        ConfigurationUtil.observeInteger("xdb.mod.max", 10000, v -> xconfig.setModMax(v));
        ConfigurationUtil.observeBoolean("xdb.log.sharding", true, v -> xconfig.setEnableLogShardingSQL(v));
        ConfigurationUtil.observeBoolean("xdb.log.nosharding", false, v -> xconfig.setEnableLogNoShardingSQL(v));
        ConfigurationUtil.observeBoolean("xdb.log.stat", false, v -> xconfig.setEnableLogStat(v));
        ConfigurationUtil.observeInteger("xdb.single.parallel_query_size", 3, v -> xconfig.setSingleParallelSize(v));
        // KSQL use, the translator and the fetch size are set directly, not observed, so only
        // another call to setupXDB changes them.
        xconfig.setUseKSQL(true);
        xconfig.setKSqlTransfer(KSqlTransferImpl.instance);
        xconfig.setQueryFetchSize(queryFetchSize);

        shardingConfigProvider = new TentantAccountShardingConfigProvider();
        shardingSQLCacheFactory = new TentantAccountShardingSQLCacheFactory();
        // The supplier builds a new XDBExternal on every call, so each instance has its own
        // transaction handle and closeable list.
        XDBConfig.setup(new TentantAccountTableManagerFactory(), shardingSQLCacheFactory, shardingConfigProvider, null,
                () -> new XDBExternal() {

                    // Set by doRequiresNew or doNotSupported. close and markRollback dereference
                    // it, so one of those must run first.
                    private kd.bos.db.tx.TXHandle h;

                    // Created at the first addCloseableListener. close closes the entries in
                    // insertion order after the transaction handle.
                    private List<Closeable> cls = null;

                    @Override
                    public void close() {
                        h.close();
                        if (cls != null) {
                            for (Closeable c : cls) {
                                c.close();
                            }
                        }
                    }

                    @Override
                    public void markRollback() {
                        h.markRollback();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    protected void doRequiresNew(String tag) {
                        h = kd.bos.db.tx.TX.requiresNew(tag);
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    protected void doNotSupported(String tag) {
                        h = kd.bos.db.tx.TX.notSupported(tag);
                    }

                    @Override
                    protected void addCloseableListener(Closeable c) {
                        if (cls == null) {
                            cls = new ArrayList<>(2);
                        }
                        cls.add(c);
                    }

                    @Override
                    protected boolean doExecute(String dbRoute, String sql, Object[] params) {
                        return DB.execute(kd.bos.db.DBRoute.of(dbRoute), sql, params);
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    protected void doQuery(String dbRoute, String sql, Object[] params,
                            Consumer<ResultSet> rsConsumer) {
                        // DB.query takes a handler that returns a value, so the Consumer is
                        // adapted by returning null.
                        DB.query(kd.bos.db.DBRoute.of(dbRoute), sql, params, rs -> {
                            rsConsumer.accept(rs);
                            return null;
                        });
                    }

                });
        // Boolean.parseBoolean(null) is false, so without the property the HA branch is skipped.
        boolean isHaEnable = Boolean.parseBoolean(System.getProperty("ha.component.enable"));
        // With HA the lock type is zookeeper. Otherwise xdb.dlock.type is used, default "redis";
        // valueOf throws IllegalArgumentException for a name that is not in DLockType.
        DLockType dlockType = isHaEnable ? DLockType.zookeeper
                : DLockType.valueOf(System.getProperty("xdb.dlock.type", DLockType.redis.name()));
        XDBConfig.setupDLock(lockKey -> {
            // The lock is taken before the function returns. The returned closer releases it, so
            // callers hold the lock until they close.
            DLock lock = DLockFactory.getDLockerManager(dlockType).createLock(lockKey, "xdb-sharding-manager", true);
            lock.lock();
            return () -> {
                lock.unlock();
            };
        });
        XDBConfig.setupIDGenner(new IDGenner() {

            @Override
            public long id() {
                return ID.genLongId();
            }

            @Override
            public Date getCreateTime(long id) {
                return ID.getCreateTime(id);
            }

            @Override
            public Date getCreateTime(String id) {
                return ID.getCreateTime(id);
            }

            @Override
            public String stringId36() {
                // Converts a newly generated long ID to its base-36 string form.
                return ID.longTo36Radix(ID.genLongId());
            }

            @Override
            public String stringId39() {
                return ID.genStringId();
            }
        });
        // The supplier asks DB.isXDBEnable on each call rather than storing the value once.
        XDBConfig.setupXDBEnable(() -> DB.isXDBEnable());
        // Strategy caches and moved-data indexes of the other nodes follow through the event bus.
        ShardingStrategyCacheCleaner.initEventBus();
        EventBus.subscribe(ShardingDataMoveCommittedEvent.class, new ShardingDataMoveCommittedEventHandler());
        // Handlers are subscribed before the service starts.
        EventBus.startService();

        DBShardingConfigNotifier.registReloadShardingConfigListener(si -> {
            log.info("[DBShardingConfigListener] onReceiveReloadShardingConfig " + si);
            // Reloads only the named entity, inside the tenant and account context carried by the
            // message.
            DBShardingRuntime.getShardingConfigLoader().runWithDBAccessible(
                    () -> reloadShardingConfig(si.getEntityName()), new RequestContextInfo(si.getTenantId(), si.getAccountId()));
        });

        ChangeTableCacheNotifier.registChangeTableCacheListener(ci -> {
            // ignore self notify
            log.info("[ChangeTableCacheListener] onReceiveChangeTableCache " + ci);
            // Skips notifications sent by this instance. Others add the table to the table manager
            // cache under the sender's request context, which try-with-resources closes.
            if (!ci.getInstanceId().equals(Instance.getInstanceId())) {
                try (AutoCloseable rCtx = new RequestContextInfo(ci.getTenantId(), ci.getAccountId())
                        .setupThreadRequestContext()) {
                    XDBConfig.getTableManager().add2Cahce(ci.getTableName());
                }
            }
        });
    }

    @Override
    public int loadShardingConfigs(boolean forceReload) {
        if (SkipLoadShardingConfigContext.get() != null) {
            return -1;
        }
        DBShardingRuntime runtime = DBShardingRuntime.get();
        AtomicBoolean configLoaded = runtime.getConfigLoaded();
        // forceReload bypasses only this check; a load already running on another thread still
        // wins.
        if (!forceReload && configLoaded.get()) {
            return -1;
        }

        Object lock = runtime.getConfigLoadLock();
        // The monitor guards configLoadThread, so only the thread that sets it performs the load.
        synchronized (lock) {
            AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
            if (configLoadThread.get() != null) {
                // A nested call from the loading thread would otherwise wait 60s for itself and
                // then throw.
                if (configLoadThread.get() == Thread.currentThread()) {
                    return -1; // reenter loadShardingConfigs
                }
                // If configs are already loaded, for example during another thread's forced
                // reload, this returns -1 without waiting.
                if (!configLoaded.get()) {
                    try {
                        // wait releases the monitor, and the loader's notifyAll in finally wakes
                        // it. After waking, configLoaded is still false both on a timeout and when
                        // the loader failed, so both cases throw. An interrupt ends the wait and
                        // returns -1.
                        lock.wait(60000L);
                        if (!configLoaded.get()) {
                            throw new RuntimeException("loadShardingConfigs wait another thread done timeout(60s): "
                                    + configLoadThread.get());
                        }
                    } catch (InterruptedException e) {

                    }
                }
                return -1;
            }
            // Claims the loader role. The finally block releases it whether loading succeeds or
            // fails.
            configLoadThread.set(Thread.currentThread());
        }
        try (DBAnyRWContext ctx = runtime.setupThreadDBAnyRWContext()) {
            runtime.clearTableRW();
            // Table RW is cleared and set to (false, false) for the whole load, then reset to
            // (true, true) in finally on both paths.
            runtime.setAllTableRWAtCurrentNode(false, false);
            log.info("LoadShardingConfigs loadAll tentantAccountKey: " + runtime.getTentantAccountKey()
                    + ",threadName:" + Thread.currentThread().getName());
            Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().loadAll();
            // The provider is emptied before refilling, so configs that loadAll no longer returns
            // are dropped. configLoaded becomes true only after every config is added.
            shardingConfigProvider.clearConfig();
            for (ShardingConfig sc : configs) {
                shardingConfigProvider.addConfig(sc);
            }
            configLoaded.set(true);
            return configs.size();
        } catch (Exception e) {
            // On failure the provider is left empty and the flag false, so the next call loads
            // again instead of keeping a partial set.
            shardingConfigProvider.clearConfig();
            configLoaded.set(false);
            throw ExceptionUtil.wrap(e);
        } finally {
            runtime.setAllTableRWAtCurrentNode(true, true);
            synchronized (lock) {
                // Clearing the thread and calling notifyAll under the monitor wakes every waiter,
                // and each then checks configLoaded.
                runtime.getConfigLoadThread().set(null);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void notifyReloadShardingConfig(String entityName) {
        // The reload listener registered in setupXDB receives this notification.
        DBShardingConfigNotifier.fireReloadShardingConfig(entityName);
    }

    @Override
    public String notifyLimitTableRW(String tableName, boolean rw) {
        return DBShardingRuntime.get().fireLimitTableRW(tableName, rw);
    }

    @Override
    public void notifyLimitTaskPaused(boolean paused, String tableName) {
        ShardTaskRuntime.get().fireLimitTaskPaused(paused, tableName);
    }

    private void reloadShardingConfig(String entityName) {
        // Null or empty results remove all configs under the entity's main table. Otherwise the
        // configs are replaced under the table of the first MainTableConfig, or under null if
        // there is none.
        Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().load(entityName);
        if (configs == null || configs.isEmpty()) {
            shardingConfigProvider
                    .removeConfigs(DBShardingRuntime.getShardingConfigLoader().getEntityMainTable(entityName));
        } else {
            String mainTableName = null;
            for (ShardingConfig sc : configs) {
                if (sc instanceof MainTableConfig) {
                    mainTableName = sc.getTable();
                    if (sc.isEnabled()) { // 启用新切片时清理所有psql缓存
                        shardingSQLCacheFactory.getShardingSQLCache().clear();
                    }
                    // Only the first MainTableConfig found decides the table name and whether the
                    // cache is cleared.
                    break;
                }
            }
            shardingConfigProvider.replaceConfigs(mainTableName,
                    configs.toArray(new ShardingConfig[configs.size()]));
        }
    }

}
