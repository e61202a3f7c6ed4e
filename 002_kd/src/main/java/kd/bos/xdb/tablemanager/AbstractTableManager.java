/*
 * Copies table structures between the original, snapshot, prototype and sharding forms of a table.
 * Per database type it uses either MySQL's CREATE TABLE ... LIKE or statements built from the
 * column, primary-key, index and comment metadata read through Imeta. All three public create
 * methods go through createTableLike, which records a metrics span and runs the dialect routine
 * under a lock on the target name, skipping it when the table already exists. For MainTableConfig
 * tables, copying an original into its prototype trims or adds indexes over the sharding fields,
 * and copying a prototype back to the original drops the added XDB_IDX_ indexes. Each generated
 * statement passes through NoShardingHint.genNoShardingSQL, then KSQL.dialect, and runs on a
 * requiresNew XDBExternal.
 */
package kd.bos.xdb.tablemanager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.Imeta;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;
import kd.bos.xdb.xpm.metrics.action.sharding.table.CreateTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * database类型相关的表操作
 */
@SuppressWarnings("unchecked")
public abstract class AbstractTableManager implements TableManager, XDBLogable {

    /**
     * Optional listener; while it is null, fireTableCreated does nothing.
     */
    private ChangeTableCacheNotifier changeTableCacheNotifier;

    protected TableVersionUpdator tableVersionUpdator;

    /**
     * Forwards the created table name and its version to the notifier, if one has been set.
     */
    protected void fireTableCreated(String tableName, long currentVersion) {
        if (changeTableCacheNotifier != null) {
            changeTableCacheNotifier.notifyCreated(tableName, currentVersion);
        }
    }

    public ChangeTableCacheNotifier getChangeTableCacheNotifier() {
        return changeTableCacheNotifier;
    }

    @Override
    public void setChangeTableCacheNotifier(
            ChangeTableCacheNotifier changeTableCacheNotifier) {
        this.changeTableCacheNotifier = changeTableCacheNotifier;
    }

    @Override
    public void setTableVersionUpdator(TableVersionUpdator tableVersionUpdator) {
        this.tableVersionUpdator = tableVersionUpdator;
    }

    /**
     * @see kd.bos.xdb.tablemanager.TableManager#getTableVersionUpdator()
     */
    @Override
    public TableVersionUpdator getTableVersionUpdator() {
        return this.tableVersionUpdator;
    }

    /**
     * The cache hooks below do nothing at this level, so calling them here has no effect.
     */
    @Override
    public void clearCahce(String tableName) {
        // do nothing
    }

    @Override
    public void add2Cahce(String specificTableName) {
        // do nothing
    }

    @Override
    public void removeCahce(String specificTableName) {
        // do nothing
    }

    /**
     * A sharding table is copied from the prototype, not from the original, so it takes the
     * prototype's trimmed index set; the name comes from TableName.getShardingTable for the given
     * index.
     */
    @Override
    public String createShardingTable(String tableName, long shardingIndex)
            throws SQLException {
        TableName tn = TableName.of(tableName);
        String prototypeTable = tn.getPrototypeTable();
        String shardingTable = tn.getShardingTable(shardingIndex);
        createTableLike(shardingTable, prototypeTable);

        return shardingTable;
    }

    /**
     * The snapshot and the prototype are both copied from the original, with the snapshot created
     * first, so the original's layout is kept before prototype index changes apply.
     */
    @Override
    public String createPrototypeTable(String tableName) throws SQLException {
        TableName tn = TableName.of(tableName);
        createTableLike(tn.getOriginalsnapTable(), tn.getOriginalName());
        createTableLike(tn.getPrototypeTable(), tn.getOriginalName());

        return tn.getPrototypeTable();
    }

    /**
     * Rebuilds the original table from either the snapshot or the prototype. Copying from the
     * prototype also drops its XDB_IDX_ combination indexes through handleIndexFieldCombinations.
     */
    @Override
    public String createOriginalTable(String tableName, boolean isOriSnap)
            throws SQLException {
        TableName tn = TableName.of(tableName);
        if (isOriSnap) {
            createTableLike(tn.getOriginalName(), tn.getOriginalsnapTable());
        } else {
            createTableLike(tn.getOriginalName(), tn.getPrototypeTable());
        }

        return tn.getOriginalName();
    }

    /**
     * The database type is read from the current connection holder before the lambda is built, so
     * the copy uses the type in effect at call time. An unsupported type fails with
     * UnsupportedOperationException when the lambda runs.
     */
    private void createTableLike(String table, String likeTable)
            throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new CreateTableSpan(table, likeTable));
        }
        DBType dbType = ConnectionProvider.get().getConnectionHolder()
                .getDBType();
        @SuppressWarnings("rawtypes")
        Callable call = () -> {
            switch (dbType) {
                case dm:
                    __doCreateTableLike_dm(table, likeTable);
                    break;
                case mysql:
                    __doCreateTableLike(table, likeTable);
                    break;
                case oracle:
                    __doCreateTableLike_oracle(table, likeTable);
                    break;
                case postgresql:
                    __doCreateTableLike_pg(table, likeTable);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            BosRes.get("bos-xdb", "AbstractTableManager_0",
                                    "尚未实现复制表结构和索引: dbType={0}", dbType));
            }
            return null;
        };
        // Every database, MySQL included, locks on the target name and checks existence first,
        // so concurrent callers create the table and its indexes once.
        boolean withIfNotExists = false;
        if (withIfNotExists) {
            try {
                call.call();
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                } else {
                    throw ExceptionUtil.wrap(e);
                }
            }
        } else {
            // Inside the lock, an SQLException thrown by the copy is rethrown unchanged, and any
            // other exception is wrapped through ExceptionUtil.
            LockCreateTableCall.lockAndCall(table, () -> {
                if (!existTable(table)) {
                    try {
                        call.call();
                    } catch (Exception e) {
                        if (e instanceof SQLException) {
                            throw (SQLException) e;
                        } else {
                            throw ExceptionUtil.wrap(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * MySQL copies columns and indexes in one statement; only the sharding-field index
     * combinations need extra handling afterwards.
     */
    private void __doCreateTableLike(String table, String likeTable) throws SQLException {
        String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + table + " like " + likeTable);
        sql = KSQL.dialect(sql);
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.__doCreateTableLike")) {
            xdbe.execute(sql);
            handleIndexFieldCombinations(xdbe, table, likeTable);
        }
    }

    private void __doCreateTableLike_pg(String table, String likeTable) throws SQLException {
        // PostgreSQL looks up the source name in lower case, while Oracle and dm upper-case it
        // before the metadata queries.
        likeTable = likeTable.toLowerCase();
        __doCreateTableLikeByAssembleSql(table, likeTable);
    }

    private void __doCreateTableLike_dm(String table, String likeTable) throws SQLException {
        __doCreateTableLike_oracle(table, likeTable);
    }

    private void __doCreateTableLike_oracle(String table, String likeTable) throws SQLException {
        likeTable = likeTable.toUpperCase();
        __doCreateTableLikeByAssembleSql(table, likeTable);
    }

    /**
     * Builds the copy in a fixed order: table columns first, then the primary key, the other
     * indexes and the column comments, and finally the sharding-field index combinations. The
     * existence check repeats the one made under the lock in createTableLike.
     */
    private void __doCreateTableLikeByAssembleSql(String table, String likeTable) throws SQLException {

        if (!existTable(table)) {
            try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.__doCreateTableLikeByAssembleSql")) {
                Imeta meta = MetaFactory.getMeta();

                // create table
                List<Column> columnList = meta.queryColumns(likeTable);
                String createTableSQL = meta.createTableSql(table, columnList);
                createTableSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableSQL));
                xdbe.execute(createTableSQL);

                // create primary index
                PkInfo pkInfo = meta.queryPkInfo(likeTable);
                // A primary key is added only when the source reports a primary-key index name.
                if (null != pkInfo.getIndexName()) {
                    String createTablePK = meta.createPkIndexSql(table, pkInfo);
                    createTablePK = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePK));
                    xdbe.execute(createTablePK);
                }

                // create no primary index
                List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(table, likeTable, pkInfo);
                for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
                    String createIndexSql = indexInfo.getCreateIndexSql();
                    createIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
                    xdbe.execute(createIndexSql);
                }

                // 创建备注信息
                List<Column> commentColumnList = columnList.stream().filter((item) -> {
                    return item.getColumnComment() != null;
                }).collect(Collectors.toList());
                for (Column column : commentColumnList) {
                    String alterCommentSql = meta.alterCommentSql(table, column);
                    alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
                    xdbe.execute(alterCommentSql);
                }

                // 索引字段组合
                handleIndexFieldCombinations(xdbe, table, likeTable);
            }
        }
    }

    /*
     * 1.原始表 -> 原型表 创建分片字段的索引组合
     * 2.原型表 -> 原始表 删除索引组合
     */
    private void handleIndexFieldCombinations(XDBExternal xdbe, String table, String likeTable) {
        TableName likeTableName = TableName.of(likeTable);
        TableName tableName = TableName.of(table);
        ShardingConfig config = XDBConfig.getShardingConfigProvider()
                .getConfig(tableName.getOriginalName());
        if (config instanceof MainTableConfig) {
            // 原始表 -> 原型表 创建分片字段的索引组合
            if (tableName.isPrototypeTable() && likeTableName.isOriginalTable()) {
                createIndexShardFieldCombinations(xdbe, likeTable, table);
            }
            // 原型表 -> 原始表 删除索引组合
            if (tableName.isOriginalTable() && likeTableName.isPrototypeTable()) {
                dropIndexShardFieldCombinations(table);
            }
        }
    }

    /**
     * Reads the source table's non-primary-key indexes. For Map, DateDay and DateMonth strategies
     * it strips the sharding fields that are not retained out of those indexes, drops the changed
     * and redundant indexes on the new table, and recreates the trimmed ones. It then adds
     * XDB_IDX_ indexes for retained-field suffixes that no index covers. Example: sharding fields
     * [a,b] with retained [a] remove column b from every source index.
     */
    private void createIndexShardFieldCombinations(XDBExternal xdbe, String likeTable, String table) {
        MainTableConfig mainTableConfig = (MainTableConfig) XDBConfig.getShardingConfigProvider()
                .getConfig(likeTable);
        String[] shardingFields = mainTableConfig.getShardingFields();
        String[] retainFields = shardingFields;
        Imeta imeta = MetaFactory.getMeta();
        List<IndexInfo> indexInfoList = getIndexInfoListExcludePk(likeTable);
        if (log.isInfoEnabled()) {
            log.info("AbstractTableManager getTableIndex likeTable:{},table,{},indexInfoList:{}", likeTable, table,
                    toJsonString(indexInfoList));
        }
        ShardingStrategy shardingStrategy = XDBConfig.getShardingConfigProvider().getConfig(likeTable)
                .getShardingStrategy();
        // 根据策略来组合索引
        if (shardingStrategy instanceof MapStrategy
                || (shardingStrategy instanceof DateDayStrategy)
                || shardingStrategy instanceof DateMonthSrategy) {
            retainFields = getRetainFields(shardingStrategy);
            List<String> delFieldsList = new ArrayList<>(Arrays.asList(shardingFields));
            List<String> retainFieldsList = new ArrayList<>(Arrays.asList(retainFields));
            delFieldsList.removeAll(retainFieldsList);
            // When every sharding field is retained, the method returns here, so the combination
            // step below is skipped for these strategies.
            if (CollectionUtils.isEmpty(delFieldsList)) {
                return;
            }
            Set<String> delIndex = new HashSet<>();
            List<IndexInfo> retainIndexInfoList = new ArrayList<>(10);
            for (IndexInfo indexInfo : indexInfoList) {
                List<IndexColumnString> columnList = indexInfo.getColumnNameList();
                List<IndexColumnString> newColumnList = columnList.stream()
                        .filter(c -> !delFieldsList.contains(c.getColumn())).collect(Collectors.toList());
                // An index whose column count shrank had a removed field; its name is queued for
                // dropping on the new table.
                boolean isChanged = columnList.size() != newColumnList.size();
                if (isChanged) {
                    indexInfo.setColumnNameList(newColumnList);
                    delIndex.add(indexInfo.getIndexName());
                }
                // 保留old, 有尾巴也可能是前缀
                if (CollectionUtils.isNotEmpty(indexInfo.getColumnNameList())) {
                    retainIndexInfoList.add(indexInfo);
                }
            }
            if (log.isInfoEnabled()) {
                log.info("AbstractTableManager delIndex:{},retainFields:{}", delIndex, Arrays.toString(retainFields));
            }
            // Duplicates are removed only when some index changed and some index still has
            // columns; otherwise only the changed indexes are dropped.
            if (CollectionUtils.isNotEmpty(delIndex) && CollectionUtils.isNotEmpty(retainIndexInfoList)) {
                // 去重 记录删除 保留
                if (log.isInfoEnabled()) {
                    log.info("AbstractTableManager duplicate removal before retainIndexInfoList:{}",
                            toJsonString(retainIndexInfoList));
                }
                Set<String> duplicateKeySet = getDuplicateKeySet(retainIndexInfoList);
                // Redundant prefixes join the drop set, but they are also filtered out of the
                // retained list, so they are not recreated below.
                delIndex.addAll(duplicateKeySet);
                // 保留不重复的
                retainIndexInfoList = retainIndexInfoList.stream()
                        .filter(indexInfo -> !duplicateKeySet.contains(indexInfo.getIndexName()))
                        .collect(Collectors.toList());
                log.info("AbstractTableManager delIndex:{}", delIndex);
                dropIndex(table, delIndex);
                if (log.isInfoEnabled()) {
                    log.info("AbstractTableManager duplicate removal after retainIndexInfoList:{}",
                            toJsonString(retainIndexInfoList));
                }
                // 已删除的都创建一次，不判断组合字段是否存在 （相同的时已保存的组合字段已初次创建）
                for (IndexInfo indexInfo : retainIndexInfoList) {
                    // Only indexes that were dropped are recreated, now using their trimmed column
                    // lists; unchanged ones already exist on the new table from the copy.
                    if (delIndex.contains(indexInfo.getIndexName())) {
                        CreateIndexSqlInfo createIndexSqlInfo = imeta.createIndexSql(table, indexInfo);
                        String sql = KSQL
                                .dialect(NoShardingHint.genNoShardingSQL(createIndexSqlInfo.getCreateIndexSql()));
                        xdbe.execute(sql);
                    }
                }
            } else if (CollectionUtils.isNotEmpty(delIndex)) {
                dropIndex(table, delIndex);
            }
            // The combination check below then sees the trimmed index set rather than the source
            // table's original indexes.
            indexInfoList = retainIndexInfoList;
        }
        // For DateDay and DateMonth strategies retainFields is empty at this point, so no
        // combination indexes are created.
        List<String[]> notExistsIndexs = getNotExistsIndexFieldCombinations(retainFields, indexInfoList);
        for (String[] fields : notExistsIndexs) {
            // The XDB_IDX_ prefix is what dropIndexShardFieldCombinations matches when a prototype
            // is copied back to an original.
            String indexName = "XDB_IDX_" + IDUtil.stringId();
            createTableIndex(xdbe, table, indexName, fields);
        }
    }

    /**
     * Compares every pair once. When one index's columns are a prefix of the other's, the shorter
     * index is marked; for equal lengths, the earlier index in the list is marked. Example: (a,b)
     * and (a) mark (a), and two (a) indexes mark the first.
     */
    private Set<String> getDuplicateKeySet(List<IndexInfo> retainIndexInfoList) {
        Set<String> duplicateKeySet = new HashSet<>();
        for (int i = 0; i < retainIndexInfoList.size() - 1; i++) {
            for (int j = i + 1; j < retainIndexInfoList.size(); j++) {
                IndexInfo indexInfo = retainIndexInfoList.get(i);
                IndexInfo innerIndexInfo = retainIndexInfoList.get(j);
                boolean isDel = isDuplicate(indexInfo, innerIndexInfo);
                if (isDel) {
                    // 保留较长的
                    if (indexInfo.getColumnNameList().size() > innerIndexInfo.getColumnNameList().size()) {
                        duplicateKeySet.add(innerIndexInfo.getIndexName());
                    } else {
                        duplicateKeySet.add(indexInfo.getIndexName());
                    }
                }
            }
        }
        return duplicateKeySet;
    }

    /**
     * 获取索引，排除主键索引
     */
    private List<IndexInfo> getIndexInfoListExcludePk(String table) {
        Imeta imeta = MetaFactory.getMeta();
        List<IndexInfo> indexInfoList = imeta.queryIndexInfos(table);
        PkInfo pkInfo = imeta.queryPkInfo(table);
        return indexInfoList.stream().filter(indexInfo -> !indexInfo.getIndexName().equalsIgnoreCase(pkInfo.getIndexName())).collect(Collectors.toList());
    }

    /**
     * Compares columns position by position, with case counting, over the length of the shorter
     * list. Example: (a,b,c) and (a,b) give true, while (a,b) and (b,a) give false; an empty list
     * matches anything.
     */
    private boolean isDuplicate(IndexInfo index1, IndexInfo index2) {
        List<IndexColumnString> columnNameList = index1.getColumnNameList();
        List<IndexColumnString> innerColumnNameList = index2.getColumnNameList();
        int n = Math.min(columnNameList.size(), innerColumnNameList.size());
        boolean isDuplicate = true;
        for (int i = 0; i < n; i++) {
            if (!columnNameList.get(i).getColumn().equals(innerColumnNameList.get(i).getColumn())) {
                isDuplicate = false;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Only MapStrategy supplies retained fields. The date strategies get an empty array, so every
     * sharding field is stripped from their indexes.
     */
    private String[] getRetainFields(ShardingStrategy shardingStrategy) {
        String[] retainFields = new String[0];
        if (shardingStrategy instanceof MapStrategy) {
            retainFields = ((MapStrategy) shardingStrategy).getRetainIndexFields();
        }
        return retainFields;
    }

    /**
     * IOException from JSON serialisation is wrapped through ExceptionUtil, so log calls do not
     * declare it.
     */
    private String toJsonString(Object obj) {
        try {
            return JSONUtils.toString(obj);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The index name is mapped through AliasManager for this table, and the fields are joined with
     * commas. Example: fields [a,b] give CREATE INDEX <alias> ON t(a,b) before the hint and
     * dialect are applied.
     */
    private void createTableIndex(XDBExternal xdbe, String table, String indexName, String[] fields) {
        log.info(MessageFormat.format("AbstractTableManager createTableIndex table:{0}, indexName:{1}, fields:{2}",
                table, indexName, Arrays.toString(fields)));
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        StringBuilder createTableIndex = new StringBuilder(256);
        createTableIndex.append("CREATE INDEX ").append(shardingIndexName).append(" ON ").append(table).append('(');
        int i = 0;
        for (String field : fields) {
            if (i > 0) {
                createTableIndex.append(',');
            }
            createTableIndex.append(field);
            i++;
        }
        createTableIndex.append(')');
        String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableIndex.toString()));
        xdbe.execute(sql);
    }

    /**
     * Matches the XDB_IDX_ prefix without regard to case and drops those indexes by their stored
     * names, with no alias mapping.
     */
    private void dropIndexShardFieldCombinations(String table) {
        Imeta meta = MetaFactory.getMeta();
        List<IndexInfo> indexInfoList = meta.queryIndexInfos(table);
        for (IndexInfo indexInfo : indexInfoList) {
            if (indexInfo.getIndexName().toUpperCase().startsWith("XDB_IDX_")) {
                meta.dropIndex(table, indexInfo.getIndexName());
            }
        }
    }

    /**
     * On Oracle, the table name is upper-cased before both the alias lookup and the drop.
     */
    private void dropIndex(String table, Set<String> indexs) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        if (dbType == DBType.oracle) {
            table = table.toUpperCase();
        }
        for (String index : indexs) {
            String indexName = AliasManager.get().getIndexAliasName(table, index);
            MetaFactory.getMeta().dropIndex(table, indexName);
        }
    }

    /**
     * For each start position i, it checks whether some index begins with exactly
     * shardingFields[i..n-1] in order, comparing without regard to case; extra trailing index
     * columns are allowed. The inner loop stops as soon as i+j reaches n-1, so the field array is
     * never read past its end. Example: fields [a,b,c] with index (b,c,x) need [a,b,c] and [c],
     * since [b,c] is covered. Empty fields give an empty list.
     */
    private List<String[]> getNotExistsIndexFieldCombinations(String[] shardingFields,
                                                              List<IndexInfo> retainIndexInfoList) {
        List<String[]> indexCombinas = new ArrayList<>(shardingFields.length);
        int n = shardingFields.length;
        for (int i = 0; i < n; i++) {
            boolean isContain = false;
            for (IndexInfo indexInfo : retainIndexInfoList) {
                List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
                int l = columnStringList.size();
                for (int j = 0; j < l
                        && columnStringList.get(j).getColumn().equalsIgnoreCase(shardingFields[i + j]); j++) {
                    // 包含
                    if (i + j == n - 1) {
                        isContain = true;
                        break;
                    }
                }
                if (isContain) {
                    break;
                }
            }
            if (!isContain) {
                String[] index = new String[shardingFields.length - i];
                System.arraycopy(shardingFields, i, index, 0, shardingFields.length - i);
                indexCombinas.add(index);
            }
            // With more than three fields, only the full combination starting at position 0 is
            // checked and returned.
            if (n > 3) {// 超过三个字段时只取完整组合
                return indexCombinas;
            }
        }
        return indexCombinas;
    }
}
