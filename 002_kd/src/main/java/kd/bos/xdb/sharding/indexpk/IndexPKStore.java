/*
 * Maps primary-key values of a sharded table to shard index numbers. Lookups are served from a
 * local cache, and misses fall back to a database query whose results are written back into that
 * cache. Inserts queue a row for the table's PK table in a BatchInsertIndexPKAction, while updates
 * execute at once; both cache the new pair. During lookups, at most once per heartbeat interval,
 * the local version is compared with the shared one from IndexPKVersion, and a mismatch clears the
 * sharding strategy caches. incVersion raises both versions together.
 */
package kd.bos.xdb.sharding.indexpk;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.UpdatePKIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public final class IndexPKStore {
    /**
     * Minimum milliseconds between version checks in getCache. It defaults to two minutes and is
     * replaced at runtime whenever the observed configuration value changes.
     */
    private static int hearttime = 2 * 60 * 1000;

    static {
        ConfigurationUtil.observeInteger("xdb.indexpk.heart.time", hearttime, value -> hearttime = value);
    }

    private final IndexPKCache pkCache;
    private final String name;
    private static final String pkField = "fpk";
    /**
     * Local copy of the shared version, seeded from IndexPKVersion in the constructor and compared
     * with it in getCache.
     */
    private AtomicLong version = new AtomicLong(0);
    private IndexPKVersion indexPKVersion;
    /**
     * Time of the last version check. It starts at construction, so the first check waits a full
     * interval.
     */
    private long lastUpdateTimes = 0;

    public IndexPKStore(String name) {

        this.name = name;
        pkCache = new IndexPKLocalCache(name);
        indexPKVersion = new IndexPKVersion(name);
        lastUpdateTimes = System.currentTimeMillis();
        version.set(indexPKVersion.getLastVersion());
    }

    public void initCacheSize(String tableName) {
        pkCache.initCache(tableName);
    }

    public void clear(String... tableNames) {
        pkCache.clear(tableNames);
    }

    public void clearParentPk(String tableName, Object pk) {
        pkCache.clearParentPk(tableName, pk);
    }

    /**
     * Walks up ChildrenTableConfig parents to the top config, then clears the sharding strategy
     * cache of that main table and of every child config it holds. Unknown tables do nothing.
     */
    public void clearCache(String tableName) {
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
        if (config != null) {
            while (config instanceof ChildrenTableConfig) {
                config = ((ChildrenTableConfig) config).getParent();
            }
            config.getShardingStrategy().clearCache();
            for (ShardingConfig cc : ((MainTableConfig) config).getChildrenConfigMap().values()) {
                cc.getShardingStrategy().clearCache();
            }
        }

    }

    public void setCache(String tableName, long index, Object pk) {
        pkCache.set(tableName, index, pk);
    }

    /**
     * Single-key form; it yields null when the key has no cached index or a version check has just
     * reset the caches.
     */
    public Long getCache(ActionMetric am, String tableName, Object pk) {
        return getCache(am,tableName, new Object[]{pk}).get(pk);
    }

    public Map<Object, Long> getCache(ActionMetric am,String tableName, Object... pk) {
        long currentTimes = System.currentTimeMillis();
        // With hearttime 120000, a call 90 s after the last check goes straight to the local
        // cache, while one 150 s after checks the version and moves the timestamp forward.
        if (currentTimes - lastUpdateTimes > hearttime) {
            lastUpdateTimes = currentTimes;
            long lastVersion = -1L;
            // When the shared version differs, the strategy caches are cleared and the local
            // version is adopted. Every requested key then comes back mapped to null, so callers
            // treat all of them as uncached and query the database.
            if (version.get() != (lastVersion = indexPKVersion.getLastVersion())) {
                this.clearCache(tableName);
                version.set(lastVersion);
                Map<Object, Long> ret = new HashMap<>(pk.length);
                for (Object p : pk) {
                    ret.put(p, null);
                }
                return ret;
            }
        }
        return pkCache.get(am,tableName, pk);
    }

    public void incVersion() {
        version.incrementAndGet();//本地版本号增加
        indexPKVersion.incVersion();//全局版本号增加
    }

    /**
     * Returns the distinct shard indexes holding the given keys, in no fixed order.
     */
    public long[] getOrQueryPKShardingIndex(ActionMetric am, String tableName, Object... pks) {
        // A lone argument may be null, giving an empty result; an array of keys, which is
        // unwrapped and handled again; or a single key.
        if (pks.length == 1) {
            if (pks[0] == null) {
                return ArrayUtil.EMPTY_INDEXIES;
            } else if (pks[0].getClass().isArray()) {
                // An Object[] is used as is. Any other array is boxed element by element, so
                // int[]{3,5} becomes Object[]{3,5}.
                if (pks[0].getClass() == Object[].class) {
                    pks = (Object[]) pks[0];
                } else {
                    Object array = pks[0];
                    int n = Array.getLength(array);
                    pks = new Object[n];
                    for (int i = 0; i < n; i++) {
                        pks[i] = Array.get(array, i);
                    }
                }
                return getOrQueryPKShardingIndex(am, tableName, pks);
            } else {
                Long v = getCache(am,tableName, pks[0]);
                if (v != null) {
                    return new long[]{v};
                } else {
                    // Only a one-row result is cached. With zero or several indexes the key stays
                    // uncached and the raw result is returned.
                    long[] lret = QueryIndexPKAction._queryShardingIndexWithoutCache(tableName, pkField, pks);
                    if (lret.length == 1) {
                        setCache(tableName, lret[0], pks[0]);
                    }
                    return lret;
                }
            }
        }
        // The set removes duplicates: keys a→1, b→1 and c→2 give {1,2}.
        Set<Long> ret = new HashSet<>(pks.length);
        List<Object> noCachePKs = new ArrayList<>(pks.length);
        Map<Object, Long> pkIndexMap = getCache(am, tableName, pks);
        for (Map.Entry<Object, Long> entry : pkIndexMap.entrySet()) {
            Long index = entry.getValue();
            if (index != null) {
                ret.add(index);
            } else {
                noCachePKs.add(entry.getKey());
            }
        }
        // All uncached keys are queried in one call, and each pair found is cached. Keys absent
        // from the PK table add nothing to the result.
        if (!noCachePKs.isEmpty()) {

            Map<Object, Long> map = QueryIndexPKAction._queryShardingIndexWithoutCache(tableName, noCachePKs);
            if (!map.isEmpty()) {
                ret.addAll(map.values());
                for (Iterator<Map.Entry<Object, Long>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Object, Long> entry = iterator.next();
                    setCache(tableName, entry.getValue(), entry.getKey());
                }
            }
        }
        return ArrayUtil.toArray(ret);
    }

    /**
     * Takes the key value from the first parameter bound to pkField and queues one row (index,
     * key, then any bound index fields) in the thread's batch action.
     */
    public void insertPKShardingIndex(String tableName, long index, String pkField, IndexDefine[] indexDefines, ParamsGroup pg) {
        Object pk = pg.get(pg.keys(pkField).iterator().next()).get(0);
        BatchInsertIndexPKAction action = BatchInsertIndexPKAction.getOrCreate();
        // The SQL is built only by the first call on a batch action; later calls just add
        // parameters, so their index fields must match that first column list.
        boolean buildSQL = !action.hasSetSQL();
        StringBuilder sql = buildSQL ? new StringBuilder(256).append("insert into ")
            .append(TableName.of(tableName).getPKTable()).append("(findex,fpk") : null;
        Object[] params;
        if (indexDefines != null && indexDefines.length > 0) {
            List<Object> list = new ArrayList<>();
            list.add(index);
            list.add(pk);
            int indexCount = 0;
            for (IndexDefine def : indexDefines) {
                Set<ParamsGroup.ParameterKey> fieldP = pg.keys(def.getField());
                if (!fieldP.isEmpty()) {
                    // An index field with no bound parameter is left out of both columns and
                    // values. With two bound fields the statement reads insert into <pk
                    // table>(findex,fpk,f1,f2) values (?,?,?,?).
                    if (buildSQL)sql.append(',').append(def.getField());
                    list.add(pg.get(fieldP.iterator().next()).get(0));
                    indexCount++;
                }
            }
            if (buildSQL) {
                sql.append(") values (?,?");
                for (int i = 0; i < indexCount; i++) {
                    sql.append(',').append('?');
                }
                sql.append(')');
            }
            params = list.toArray();
        } else {
            if (buildSQL)sql.append(") values (?,?)");
            params = new Object[]{index, pk};
        }
        if (buildSQL) {
            action.setSQL(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())));
        }
        action.addBatch(params);
        // The cache is set as soon as the row is queued.
        setCache(tableName, index, pk);
    }

    public void updatePKShardingIndex(String tableName, long index, Object pk) {
        String sql = NoShardingHint.genNoShardingSQL("update " + TableName.of(tableName).getPKTable() + " set findex=? where fpk=?");
        sql = KSQL.dialect(sql);
        // The update runs within a manage context. The cache is refreshed only when execute does
        // not throw, and an SQLException is rethrown wrapped.
        try (XDBManageContext xm = XDB.get().withManageContext()) {
            XDB.get().execute(sql, index, pk);
            setCache(tableName, index, pk);
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
        // An update span is recorded only when action metrics are enabled for the current
        // collector.
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new UpdatePKIndexSpan(tableName, pk, index));
        }
    }

    public long[] queryShardingIndexWithCompare(String tableName, String cp, Object pk) {
        return QueryIndexPKAction._queryShardingIndexWithCompare(tableName, cp, pk);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Acts only for main table configs, creating the PK table when it does not exist and a key
     * type is given; an SQLException is rethrown wrapped.
     */
    public static void ensureCreatePKTable(ShardingConfig config, String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) {
        if (config instanceof MainTableConfig) {
            try {
                if (!XDBConfig.getTableManager().existTable(pkTable) && null != type) {
                    XDBConfig.getTableManager().createPKTable(pkTable, type, drr, indexDefines);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }
}
