/*
 * initConfig must run before routing: it stores the config and table name, builds the equality
 * cache and, with index PK, the PK store, then calls onInitConfig. shardingGroups routes a params
 * group: hint indexes take precedence, an always-false condition gives the prototype group, and
 * otherwise MixShardingGroupTables is handed the main and spare strategies, each evaluated by
 * shardingGroupsBy, plus a prototype fallback. Sharding-context tables then narrow the groups,
 * which end in prepareWrite for writes or existingGroups for reads. The PK store and spare list
 * are created on first use under double-checked locking, and the data-move callbacks keep store
 * and cache in step with moved rows.
 */
package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.condition.AlwaysValue;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.SpareStrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Base of the sharding strategies. A subclass computes sharding indexes from field values
 * (shardingIndex); this class turns the parameters of a statement into sharding tables: the hint of
 * the thread first, then the main strategy narrowed by its spare strategies (index PK, index fields,
 * per-field strategies), then the tables the sharding context allows. Reads go to existing tables
 * only, and to the prototype table when none is left; a write routes one row and creates its table.
 */
public abstract class AbstractShardingStrategy implements ShardingStrategy, SupportBetweenAndSharding {

    /**
     * Primary-key field until setPKField names another one.
     */
    private static final String default_pk_field = "fid";

    protected ShardingConfig config;
    protected TableName tableName;
    protected boolean singleShardingField;
    /**
     * Volatile so that the double-checked creation in getIndexPKStore publishes a fully built
     * store to other threads.
     */
    protected volatile IndexPKStore indexPKStore;
    protected ShardingFieldsCache shardingIndexEqCache;

    /**
     * setIndexPK has to precede initConfig for the flag to reach the config and for the store to
     * be created there.
     */
    private boolean indexPK;
    private boolean idSequence;
    private String pkField = default_pk_field;
    private volatile List<SpareStrategy> spareStrategies;
    /**
     * Turns true after the first ensureTableInited, which makes later calls no-ops.
     */
    private volatile boolean tableInited;

    @Override
    public void initConfig(ShardingConfig config) {
        this.config = config;
        this.tableName = TableName.of(config.getTable());
        this.singleShardingField = config.getShardingFields().length == 1;
        // The strategy's index PK flag is copied onto the config; a false flag leaves the config's
        // own setting.
        if (indexPK) {
            config.setIndexPK(true);
        }
        this.shardingIndexEqCache = new ShardingFieldsCache(this);
        this.shardingIndexEqCache.setName(config.getTable());
        // Reset so that the spare strategies are rebuilt from the new config on next use.
        this.spareStrategies = null;
        initConfigAssignIndexPKStore();
        onInitConfig();
    }

    /**
     * Called by initConfig after the config is set, before onInitConfig.
     */
    protected abstract void onInitConfig();

    /**
     * A main strategy with index PK gets its own store; spare and children strategies share the
     * store of their main strategy.
     */
    protected void initConfigAssignIndexPKStore() {
        if (indexPK) {
            getIndexPKStore();
        }
    }

    public IndexPKStore getIndexPKStore() {
        if (indexPKStore == null) {
            synchronized (this) {
                if (indexPKStore == null) {
                    // The store is built and sized before assignment, so no thread sees it half
                    // set up.
                    IndexPKStore store = new IndexPKStore(config.getTable());
                    store.initCacheSize(config.getTable());
                    indexPKStore = store;
                }
            }
        }
        return indexPKStore;
    }

    @Override
    public ShardingConfig getConfig() {
        return config;
    }

    public abstract long[] shardingIndex(FilterType[] filterTypes, Object[] values);

    /**
     * Between and is the intersection of the ge and le bounds, not between and the union of the lt
     * and gt bounds.
     */
    @Override
    public long[] shardingIndexBetweenAnd(Object value1, Object value2, boolean not_between_and) {
        // Between: a holds the indexes for >= value1 and b those for <= value2, and b's indexes
        // that are also in a are kept, in b's order; a {1, 2, 3} and b {0, 1, 2} give {1, 2}. Not
        // between joins the lt and gt indexes as a set, in no fixed order.
        long[] a = shardingIndex(new FilterType[]{not_between_and ? FilterType.lt : FilterType.ge}, new Object[]{value1});
        long[] b = shardingIndex(new FilterType[]{not_between_and ? FilterType.gt : FilterType.le}, new Object[]{value2});
        Set<Long> set = new HashSet<>();
        for (long v : a) {
            set.add(v);
        }
        List<Long> ret = new ArrayList<>();
        if (not_between_and) {
            for (long v : b) {
                set.add(v);
            }
            ret.addAll(set);
        } else {
            for (long v : b) {
                if (set.contains(v)) {
                    ret.add(v);
                }
            }
        }
        long[] r = new long[ret.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ret.get(i);
        }
        return r;
    }

    @Override
    public long[] shardingIndexUseEqCache(FilterType[] filterTypes, Object[] params, int shardingFieldCount) {
        // With the cache off, every call computes; otherwise the cache gets a supplier that
        // computes shardingIndex when needed.
        if (!isUseEqCache()) {
            return shardingIndex(filterTypes, params);
        }
        return shardingIndexEqCache.get(filterTypes, params, shardingFieldCount, () -> shardingIndex(filterTypes, params));
    }

    /**
     * Subclasses may override this to bypass the equality cache; it also gates cache updates after
     * data moves.
     */
    protected boolean isUseEqCache() {
        return true;
    }

    @Override
    public boolean notValueExcludeSharding() {
        return false;
    }

    @Override
    public void ensureTableInited() {
        if (!tableInited) {
            // Only a main-table config with index PK gets a PK table, keyed long with idSequence
            // and string otherwise.
            if (isIndexPK() && config instanceof MainTableConfig) {
                IndexPKStore.ensureCreatePKTable(config, tableName.getPKTable(),
                        idSequence ? PkTypeEnum.pk_long : PkTypeEnum.pk_string,
                        config.getOptions().getDataRowsRange(), config.getOptions().getIndexDefines());
            }
            tableInited = true;
        }
    }

    @Override
    public String[] getAllShardingTablesUseHintContext(boolean includingMoveing) {
        String[] tables = getAllShardingTables(includingMoveing);
        ShardingHintContext hint = ShardingHintContext.get();
        // The hint keeps the tables whose suffix equals a hint index as text, so indexes 2 and 5
        // keep the suffixes "2" and "5".
        if (hint != null && !hint.isSkipHint()) {
            long[] indexies = hint.tryShardingIndex(config);
            if (indexies != null) {
                Set<String> suffixes = new HashSet<>();
                for (long index : indexies) {
                    suffixes.add(String.valueOf(index));
                }
                tables = filterBySuffix(tables, suffixes);
            }
        }
        // Tables named by the sharding context narrow the result further, by suffix, after the
        // hint.
        String[] contextTables = getContextHintShardingTables();
        if (contextTables != null) {
            tables = filterBySuffix(tables, suffixes(contextTables));
        }
        return tables;
    }

    private String[] getContextHintShardingTables() {
        ShardingContext ctx = ShardingContext.get();
        return ctx == null ? null : ctx.getHintShardingTables(this);
    }

    private static Set<String> suffixes(String[] tables) {
        Set<String> set = new HashSet<>();
        for (String t : tables) {
            set.add(TableName.of(t).getSuffix());
        }
        return set;
    }

    private static String[] filterBySuffix(String[] tables, Set<String> suffixes) {
        List<String> ret = new ArrayList<>(tables.length);
        for (String t : tables) {
            TableName tn = TableName.of(t);
            // Tables without a suffix are dropped, whatever the suffix set holds.
            if (!tn.isSuffixEmpty() && suffixes.contains(tn.getSuffix())) {
                ret.add(t);
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public ShardingGroupTable[] shardingGroups(ParamsGroup pg, boolean write) {
        ShardingGroupTable[] groups;
        ShardingHintContext hint = ShardingHintContext.get();
        // Hint indexes count only when a hint exists and is not set to skip.
        long[] hintIndexies = hint == null || hint.isSkipHint() ? null : hint.tryShardingIndex(config);
        // A hint naming no existing table leaves a write to the row's own values.
        if (hintIndexies != null && (hintIndexies.length > 0 || !write)) {
            MetricsCollector mc = MetricsCollector.getCurrent();
            if (mc.isPerformanceMetricEnabled()) {
                mc.performanceMetric().setUseHint(true);
            }
            // One group per hint index, each carrying the hint; reads still drop missing tables in
            // existingGroups.
            groups = new ShardingGroupTable[hintIndexies.length];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = newGroup(tableName.getShardingTable(hintIndexies[i]), pg);
                groups[i].setShardingHintContext(hint);
            }
        } else if (pg.getAlwaysValue() == AlwaysValue.always_false) {
            groups = noneTableGroups(pg);
        } else {
            // The mix receives the main strategy's result, each spare strategy paired with its own
            // invoker, and a prototype fallback; shardingGroups() returns the groups it picks.
            MixShardingGroupTables mix = new MixShardingGroupTables(this,
                    () -> shardingGroupsBy(this, pg),
                    () -> {
                        List<Pair<MixShardingGroupTables.ShardingGroupsInovker, ShardingStrategy>> list = new ArrayList<>();
                        // Spare strategies are created only when this supplier is called.
                        for (SpareStrategy ss : getCreateSpareStrategies()) {
                            list.add(new Pair<>(() -> shardingGroupsBy(ss, pg), ss));
                        }
                        return list;
                    },
                    () -> () -> noneTableGroups(pg));
            try {
                groups = mix.shardingGroups();
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
            // Every group routed by a strategy records the config table as its if-exists hint
            // context; groups routed by a hint don't.
            for (ShardingGroupTable g : groups) {
                g.setIfExistsShardingHintContext(config.getTable());
            }
        }
        String[] contextTables = getContextHintShardingTables();
        // Context tables narrow only when more than one group was routed: a lone group stays even
        // if its suffix is not listed.
        if (contextTables != null && groups.length > 1) {
            Set<String> suffixes = suffixes(contextTables);
            List<ShardingGroupTable> list = new ArrayList<>(groups.length);
            for (ShardingGroupTable g : groups) {
                if (suffixes.contains(TableName.of(g.getShardingTable()).getSuffix())) {
                    list.add(g);
                }
            }
            groups = list.toArray(new ShardingGroupTable[list.size()]);
        }
        return write ? prepareWrite(groups, pg) : existingGroups(groups, pg);
    }

    /**
     * The key says whether the strategy found explicit values for all of its sharding fields; the
     * value gives the sharding tables of those values, or all the tables.
     */
    private Pair<Boolean, Supplier<ShardingGroupTable[]>> shardingGroupsBy(AbstractShardingStrategy ss, ParamsGroup pg) {
        String[] fields = ss.getConfig().getShardingFields();
        String[] lowerFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            lowerFields[i] = fields[i].toLowerCase();
        }
        // Keys are re-tested against the fields of the strategy under evaluation, main or spare,
        // before filtering.
        pg.reTestShardingEffectiveKeys(lowerFields);
        List<String> fieldList = Arrays.asList(lowerFields);
        List<ParamsGroup.ParameterKey> keys = new ArrayList<>();
        Set<String> covered = new HashSet<>();
        for (ParamsGroup.ParameterKey key : pg.keys()) {
            // A key counts when it is still effective, on one of these fields, and with a filter
            // type the strategy treats as explicit.
            if (key.isShardingEffective() && fieldList.contains(key.field) && ss.isExplicitFilter(key.getFilterType())) {
                keys.add(key);
                covered.add(key.field);
            }
        }
        Supplier<ShardingGroupTable[]> all = () -> allTableGroups(pg);
        // Every field must be covered: with fields a and b but only a filtered, the result is
        // FALSE with all tables.
        if (covered.size() < lowerFields.length) {
            return new Pair<>(Boolean.FALSE, all);
        }
        // The combiner maps each sharding index to its parameters, computing indexes through the
        // equality cache.
        Map<Long, List<ShardingParamsCombiner.ShardingParameter>> indexMap = new ShardingParamsCombiner(keys, pg, lowerFields)
                .combineShardingParams((fts, values) -> ss.shardingIndexUseEqCache(fts, values, lowerFields.length), ss);
        if (indexMap.isEmpty()) {
            return new Pair<>(Boolean.FALSE, all);
        }
        return new Pair<>(Boolean.TRUE, () -> {
            List<ShardingGroupTable> list = new ArrayList<>(indexMap.size());
            // TreeMap orders the indexes ascending, so groups come in index order; they are built
            // only when the supplier is called.
            for (Long index : new TreeMap<>(indexMap).keySet()) {
                list.add(newGroup(tableName.getShardingTable(index), pg));
            }
            return list.toArray(new ShardingGroupTable[list.size()]);
        });
    }

    private ShardingGroupTable newGroup(String shardingTable, ParamsGroup pg) {
        ShardingGroupTable g = new ShardingGroupTable(shardingTable);
        for (ParamsGroup.ParameterKey key : pg.keys()) {
            // Every key of the params group goes onto each group, not only the sharding fields.
            g.addShardingFieldValue(new ShardingFieldValue(key, pg));
        }
        return g;
    }

    private ShardingGroupTable[] allTableGroups(ParamsGroup pg) {
        String[] tables = getAllShardingTablesUseHintContext(true);
        // With no table at all, the prototype group stands in for all tables.
        if (tables.length == 0) {
            return noneTableGroups(pg);
        }
        ShardingGroupTable[] ret = new ShardingGroupTable[tables.length];
        for (int i = 0; i < tables.length; i++) {
            ret[i] = newGroup(tables[i], pg);
        }
        return ret;
    }

    private ShardingGroupTable[] noneTableGroups(ParamsGroup pg) {
        // The group first takes the table name at prototype_index, then is pointed at the
        // prototype table.
        ShardingGroupTable g = newGroup(tableName.getShardingTable(ShardingValuesKey.prototype_index), pg);
        g.setShardingTableAsPrototypeTable(tableName.getPrototypeTable());
        return new ShardingGroupTable[]{g};
    }

    /**
     * Reads keep the groups whose tables exist; with none left the prototype table is read.
     */
    private ShardingGroupTable[] existingGroups(ShardingGroupTable[] groups, ParamsGroup pg) {
        Set<String> exists = new HashSet<>();
        // Existing names and group tables are compared lowercased.
        for (String t : getAllShardingTables(true)) {
            exists.add(t.toLowerCase());
        }
        List<ShardingGroupTable> list = new ArrayList<>(groups.length);
        for (ShardingGroupTable g : groups) {
            String t = g.getShardingTable().toLowerCase();
            // Prototype tables pass without being among the existing tables.
            if (exists.contains(t) || TableName.of(t).isPrototypeTable()) {
                list.add(g);
            }
        }
        if (list.isEmpty()) {
            ShardingGroupTable[] none = noneTableGroups(pg);
            // The prototype fallback keeps the hint context of the first routed group.
            if (groups.length > 0) {
                none[0].setShardingHintContext(groups[0].getShardingHintContext());
            }
            return none;
        }
        return list.toArray(new ShardingGroupTable[list.size()]);
    }

    /**
     * A write of one row creates its sharding table when missing and records the row's primary
     * key with its sharding index when the table has index PK.
     */
    private ShardingGroupTable[] prepareWrite(ShardingGroupTable[] groups, ParamsGroup pg) {
        // Only a single-group write is prepared; empty or multi-group routes come back unchanged.
        if (groups.length != 1) {
            return groups;
        }
        TableName tn = TableName.of(groups[0].getShardingTable());
        // A table that is not a data table is returned as is, with no creation and no PK record.
        if (!tn.isDataTable()) {
            return groups;
        }
        long index = tn.getShardingIndex();
        try {
            TableManager tm = XDBConfig.getTableManager();
            // Creation failures surface as wrapped unchecked exceptions, and no PK is recorded
            // then.
            if (!tm.existTable(groups[0].getShardingTable())) {
                tm.createShardingTable(config.getTable(), index);
            }
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
        // A PK is recorded only for a main-table config with index PK when the params hold a key
        // on the PK field; ensureTableInited first creates the PK table if needed.
        if (isIndexPK() && config instanceof MainTableConfig && !pg.keys(getPKField()).isEmpty()) {
            ensureTableInited();
            getIndexPKStore().insertPKShardingIndex(config.getTable(), index, getPKField(),
                    config.getOptions().getIndexDefines(), pg);
        }
        return groups;
    }

    /**
     * Created once, on first use: the index PK spare strategy, then one per index field, for main
     * tables with index PK.
     */
    public List<SpareStrategy> getCreateSpareStrategies() {
        if (spareStrategies == null) {
            synchronized (this) {
                // Second check under the lock, so concurrent first calls build the list only once.
                if (spareStrategies == null) {
                    spareStrategies = createSpareStrategies();
                }
            }
        }
        return spareStrategies;
    }

    protected List<SpareStrategy> createSpareStrategies() {
        // Other strategies get an empty list, which leaves the mix no spares.
        List<SpareStrategy> ret = new ArrayList<>(2);
        if (isIndexPK() && config instanceof MainTableConfig) {
            ret.add(new IndexPKSpareStrategy(getPKField(), this));
            IndexDefine[] defs = config.getOptions().getIndexDefines();
            if (defs != null) {
                for (IndexDefine def : defs) {
                    ret.add(new IndexSpareStrategy(def.getField(), this));
                }
            }
        }
        return ret;
    }

    @Override
    public void clearCache() {
        shardingIndexEqCache.clear();
        // The PK store is cleared only if it was ever created.
        if (indexPKStore != null) {
            indexPKStore.clear(config.getTable());
        }
    }

    /**
     * Rows moved to other tables inside the transaction: their index PK records follow them.
     */
    @Override
    public void onShardingDataMoved(List<ShardingDataMoveMeta> metaList) {
        // Strategies without index PK on a main table ignore moves here.
        if (isIndexPK() && config instanceof MainTableConfig) {
            for (ShardingDataMoveMeta dm : metaList) {
                getIndexPKStore().updatePKShardingIndex(config.getTable(), dm.getToShardingIndex(), dm.getPKValue());
            }
        }
    }

    /**
     * After the commit the caches learn the new indexes, here and in every child table.
     */
    @Override
    public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> metaList, boolean rollback) {
        for (ShardingDataMoveMeta dm : metaList) {
            // The store cache is set only if the store exists.
            if (indexPKStore != null) {
                indexPKStore.setCache(config.getTable(), dm.getToShardingIndex(), dm.getPKValue());
            }
            // The equality cache learns the new values only when they cover every sharding field;
            // e.g. two fields need two new values.
            if (isUseEqCache() && dm.getNewValues() != null && dm.getNewValues().length == config.getShardingFields().length) {
                shardingIndexEqCache.set(dm.getNewValues(), dm.getToShardingIndex());
            }
        }
        // Children pass the same list down through their own strategies, so the update reaches
        // every level.
        for (ShardingConfig sc : config.getChildrenConfigMap().values()) {
            sc.getShardingStrategy().onShardingDataMoveCommitted(metaList, rollback);
        }
    }

    public boolean isIndexPK() {
        return indexPK;
    }

    public void setIndexPK(boolean indexPK) {
        this.indexPK = indexPK;
    }

    public void setIDSequence(boolean idSequence) {
        this.idSequence = idSequence;
    }

    public String getPKField() {
        return pkField;
    }

    public void setPKField(String pkField) {
        // Null restores fid; any other name is lowercased.
        this.pkField = pkField == null ? default_pk_field : pkField.toLowerCase();
    }
}
