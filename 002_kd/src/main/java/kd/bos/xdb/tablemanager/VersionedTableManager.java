/*
 * Wraps another TableManager with a per-table cache of which physical tables exist, keyed by the
 * original table name, and reloads the sharding or moving table lists when a shared version
 * counter moves. Each lookup goes through getTables, which builds a Tables entry on first use by
 * asking tm for the sharding tables. The create methods check the cache first. On a miss they pass
 * the creation on to tm, record the new name and step the local counter, and unless the table is
 * masked they also step the shared version and fire a created event. Tables guards its sets with
 * one lock per entry, while a ConcurrentHashMap holds the entries.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;

/**
 * 带版本的表管理器，按原始表名缓存分表信息，表版本变化时重新加载。
 */
final class VersionedTableManager extends AbstractTableManager implements TableManager {
    private final TableManager tm;

    /**
     * Cached table names for one original table. allTableSet holds every known name of any kind,
     * while the two sets and their array snapshots hold only sharding or only moving data tables;
     * all writes go through lock so the three sets change together.
     */
    private static class Tables {
        /**
         * Counter for the sharding list. It starts at 0 and is compared with the shared version by
         * getShardingTable. movingVersion does the same for the moving list in getMovingTable.
         */
        private AtomicLong version = new AtomicLong(0);
        private AtomicLong movingVersion = new AtomicLong(0);
        private Object lock = new Object();
        private String[] shardingDataTables = new String[0];
        private String[] movingDataTables = new String[0];
        private Set<String> shardingDataTableSet = new HashSet<>();
        private Set<String> movingDataTableSet = new HashSet<>();
        private Set<String> allTableSet = new HashSet<>();

        /**
         * Fills the sets but leaves shardingDataTables empty, so the first getShardingTable on
         * this entry always reloads through its empty-array check and also sets version. An
         * SQLException is rethrown unchecked because computeIfAbsent's mapping function cannot
         * throw checked exceptions.
         */
        Tables(String tableName, VersionedTableManager vtm) {
            try {
                List<String> dataTables = Arrays.asList(vtm.tm.getShardingTable(tableName));
                this.shardingDataTableSet.addAll(dataTables);
                this.allTableSet.addAll(dataTables);
            } catch (SQLException e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }

        /**
         * The name joins allTableSet even if it is already a sharding table; the array is rebuilt
         * only when the set grows, and as a new array, so a caller holding the previous array
         * keeps an unchanged snapshot.
         */
        void addShardingDataTable(String shardingTableName) {
            synchronized (lock) {
                allTableSet.add(shardingTableName);
                if (shardingDataTableSet.add(shardingTableName)) {
                    shardingDataTables = shardingDataTableSet.toArray(new String[shardingDataTableSet.size()]);
                }
            }
        }

        /**
         * Replaces the sharding list wholesale: the old sharding names leave allTableSet first so
         * tables absent from the new list stop counting as existing, then the new names go in. The
         * given array itself becomes the snapshot that getShardingTable returns.
         */
        void setShardingDataTables(String[] shardingTableNames) {
            synchronized (lock) {
                allTableSet.removeAll(this.shardingDataTableSet);
                this.shardingDataTableSet.clear();
                this.shardingDataTableSet.addAll(Arrays.asList(shardingTableNames));
                allTableSet.addAll(this.shardingDataTableSet);
                this.shardingDataTables = shardingTableNames;
            }
        }

        void addMovingDataTable(String movingTableName) {
            synchronized (lock) {
                allTableSet.add(movingTableName);
                if (movingDataTableSet.add(movingTableName)) {
                    movingDataTables = movingDataTableSet.toArray(new String[movingDataTableSet.size()]);
                }
            }
        }

        /**
         * Same wholesale replacement as setShardingDataTables, applied to the moving list and its
         * snapshot.
         */
        void setMovingDataTables(String[] movingTableNames) {
            synchronized (lock) {
                allTableSet.removeAll(this.movingDataTableSet);
                this.movingDataTableSet.clear();
                this.movingDataTableSet.addAll(Arrays.asList(movingTableNames));
                allTableSet.addAll(this.movingDataTableSet);
                this.movingDataTables = movingTableNames;
            }
        }

        /**
         * Returns true only when the name was not yet known; the callers shown here ignore the
         * result.
         */
        boolean addNonShardingDataTable(String tableName) {
            synchronized (lock) {
                return allTableSet.add(tableName);
            }
        }

        /**
         * Drops the name from every set and rebuilds only the snapshots whose set actually lost
         * it.
         */
        void removeTable(String tableName) {
            synchronized (lock) {
                if (shardingDataTableSet.remove(tableName)) {
                    shardingDataTables = shardingDataTableSet.toArray(new String[shardingDataTableSet.size()]);
                }
                if (movingDataTableSet.remove(tableName)) {
                    movingDataTables = movingDataTableSet.toArray(new String[movingDataTableSet.size()]);
                }
                allTableSet.remove(tableName);
            }
        }

        /**
         * Reads under the lock because a HashSet must not be read while another thread writes to
         * it.
         */
        boolean hasTable(String tableName) {
            synchronized (lock) {
                return allTableSet.contains(tableName);
            }
        }
    }

    /**
     * One Tables entry per original table name; computeIfAbsent builds each entry at most once per
     * key.
     */
    private Map<String, Tables> cache = new ConcurrentHashMap<>();

    VersionedTableManager(TableManager tm) {
        this.tm = tm;
    }

    private Tables getTables(String tableName) {
        // The key is TableName's original name, so a specific table name and its original name
        // reach the same entry.
        tableName = TableName.of(tableName).getOriginalName();
        return cache.computeIfAbsent(tableName, key -> new Tables(key, this));
    }

    @Override
    public boolean existTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        // A cache hit answers without asking tm. Only positive answers from tm are recorded, so a
        // missing table is looked up again on every call and is found once it has been created.
        if (ts.hasTable(tableName)) {
            return true;
        }
        if (tm.existTable(tableName)) {
            ts.addNonShardingDataTable(tableName);
            return true;
        }
        return false;
    }

    @Override
    public String[] getShardingTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        // With the version masked for this table, the list is reloaded from tm on every call and
        // no counter is compared or set.
        if (tableVersionUpdator.isMaskIncVersion(tableName)) {
            String[] shardingTable = tm.getShardingTable(tableName);
            ts.setShardingDataTables(shardingTable);
        } else {
            long lastVersion = -1;
            // 缓存为空或版本已变化时重新加载
            if (ts.shardingDataTables.length == 0 || ts.version.get() != (lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName()))) {

                // The assignment inside the condition runs only when the array is non-empty; with
                // an empty array the || short-circuits, lastVersion stays -1 and is fetched here.
                // Example: cached length 3, version 5, shared version 6: the condition assigns 6,
                // finds a mismatch, skips this fetch, and version becomes 6 after the reload.
                if (lastVersion == -1) {
                    lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName());
                }
                String[] shardingTable = tm.getShardingTable(tableName);
                ts.setShardingDataTables(shardingTable);
                // Marks only the sharding list as current. The moving list keeps its own counter.
                ts.version.set(lastVersion);
            }
        }
        // The returned array is the snapshot held in the entry, whether it was refreshed or not.
        return ts.shardingDataTables;
    }

    @Override
    public String[] getMovingTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        if (tableVersionUpdator.isMaskIncVersion(tableName)) {
            String[] movingTable = tm.getMovingTable(tableName);
            ts.setMovingDataTables(movingTable);
        } else {
            long lastVersion = -1;
            // Same refresh rule as getShardingTable, but checked against movingVersion, so
            // refreshing one list never marks the other as current.
            if (ts.movingDataTables.length == 0 || ts.movingVersion.get() != (lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName()))) {
                if (lastVersion == -1) {
                    lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName());
                }
                String[] movingTable = tm.getMovingTable(tableName);
                ts.setMovingDataTables(movingTable);
                ts.movingVersion.set(lastVersion);
            }
        }
        return ts.movingDataTables;
    }

    @Override
    public String createShardingTable(String tableName, long shardingIndex) throws SQLException {
        Tables ts = getTables(tableName);
        String shardingTable = TableName.of(tableName).getShardingTable(shardingIndex);
        // A name already in the cache skips tm entirely and is simply returned.
        if (!ts.hasTable(shardingTable)) {
            tm.createShardingTable(tableName, shardingIndex);
            ts.addShardingDataTable(shardingTable);
            // The local counter moves with this creation; it is the same counter getShardingTable
            // compares against the shared version.
            ts.version.incrementAndGet();
            // With the version masked, neither the shared version nor the created event is
            // touched; getShardingTable then reloads on every call anyway.
            if (!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(shardingTable, lastVersion);
            }
        }
        return shardingTable;
    }

    @Override
    public String createMapTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        String mapTable = TableName.of(tableName).getMapTable();
        if (!ts.hasTable(mapTable)) {
            tm.createMapTable(tableName);
            // Map tables go only into allTableSet, yet the sharding counter is still stepped, as
            // in every create method here.
            ts.addNonShardingDataTable(mapTable);
            ts.version.incrementAndGet();
            if (!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(mapTable, lastVersion);
            }
        }
        return mapTable;
    }

    @Override
    public String createPKTable(String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
        Tables ts = getTables(tableName);
        String pkTable = TableName.of(tableName).getPKTable();
        if (!ts.hasTable(pkTable)) {
            tm.createPKTable(tableName, type, drr, indexDefines);
            ts.addNonShardingDataTable(pkTable);
            ts.version.incrementAndGet();
            if (!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(pkTable, lastVersion);
            }
        }
        return pkTable;
    }

    @Override
    public String createPKTempTable(String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
        Tables ts = getTables(tableName);
        String pkTempTable = TableName.of(tableName).getPKTempTable();
        if (!ts.hasTable(pkTempTable)) {
            tm.createPKTempTable(tableName, type, drr, indexDefines);
            ts.addNonShardingDataTable(pkTempTable);
            ts.version.incrementAndGet();
            if (!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(pkTempTable, lastVersion);
            }
        }
        return pkTempTable;
    }

    @Override
    public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum type) throws SQLException {
        Tables ts = getTables(tableName);
        String movingTable = TableName.of(tableName).getMovingTable(shardingIndex);
        if (!ts.hasTable(movingTable)) {
            tm.createMovingTable(tableName, shardingIndex, type);
            ts.addMovingDataTable(movingTable);
            // It is version, the sharding counter, that steps here; movingVersion is left
            // unchanged.
            ts.version.incrementAndGet();
            if (!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(movingTable, lastVersion);
            }
        }
        return movingTable;
    }

    @Override
    public String createPrototypeTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        String prototypeTable = TableName.of(tableName).getPrototypeTable();
        if (!ts.hasTable(prototypeTable)) {
            tm.createPrototypeTable(tableName);
            ts.addNonShardingDataTable(prototypeTable);
            ts.version.incrementAndGet();
            if (!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(prototypeTable, lastVersion);
            }
        }
        return prototypeTable;
    }

    @Override
    public void clearCahce(String tableName) {
        // Dropping the entry makes the next getTables build a fresh one, which reloads the
        // sharding list from tm.
        cache.remove(TableName.of(tableName).getOriginalName());
    }

    @Override
    public void add2Cahce(String specificTableName) {
        Tables ts = getTables(specificTableName);
        if (!ts.hasTable(specificTableName)) {
            // Data table names join the sharding list and its snapshot; any other name is recorded
            // only as existing. No counter changes, so a later version check can still replace the
            // sharding list.
            if (TableName.of(specificTableName).isDataTable()) {
                ts.addShardingDataTable(specificTableName);
            } else {
                ts.addNonShardingDataTable(specificTableName);
            }
        }
    }

    @Override
    public void removeCahce(String specificTableName) {
        TableName tn = TableName.of(specificTableName);
        // The entry is found by the original name, but it is the specific name that is removed
        // from each set.
        Tables ts = getTables(tn.getOriginalName());
        ts.removeTable(specificTableName);
    }
}
