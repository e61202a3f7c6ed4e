/*
 * Parses a physical table name into its original name, alias and the suffix after the last '$',
 * and derives related table names by appending fixed suffixes. Instances are cached per sharding
 * context key and unquoted, lowercased name, and building one resolves the alias or original name
 * through AliasManager. Derived prototype, snapshot, map, PK and base moving names start from the
 * original name, while data tables and numbered moving tables start from the alias.
 */
package kd.bos.xdb.tablemanager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;

public final class TableName {

    public static final String table_sharding_delim = "$";

    private static final String table_prototype_suffix = "$_";
    private static final String table_originalsnap_suffix = "$ori";
    private static final String table_map_suffix = "$map";
    private static final String table_pk_suffix = "$pk";
    private static final String table_pk_temp_suffix = "$pktp";
    private static final String table_moving_delim = "m";
    public static final String table_moving_suffix = "$m";

    private static final Map<String, TableName> cache = new ConcurrentHashMap<>();

    public static TableName of(String tableName) {
        // Unwrapping and lowercasing make T_A and t_a share one cached instance.
        tableName = SQLUtil.unWrapSQLTableName(tableName).toLowerCase();
        String key = getContextKey() + '#' + tableName;
        return cache.computeIfAbsent(key, name -> new TableName(name));
    }

    public static void clear(String tableName) {
        tableName = SQLUtil.unWrapSQLTableName(tableName).toLowerCase();
        String key1 = getContextKey() + '#' + tableName;
        // Appending '$' matches derived entries such as t_a$3 or t_a$_ without also removing t_ab.
        String key2 = key1 + table_sharding_delim;
        for(String t : new ArrayList<>(cache.keySet())){
            if(t.equals(key1) || t.startsWith(key2)) {
                cache.remove(t);
            }
        }
    }

    private static String getContextKey() {
        return ShardingEngineFactory.get().getShardingConfigProvider().getContextKey();
    }

    private final String name;
    private final String contextKey;
    private String originalName;
    private String aliasName;
    private String suffix;

    private TableName(String name) {
        this.contextKey = getContextKey();
        // The constructor receives the cache key, so the context prefix and '#' are cut off; this
        // expects the same context key that of() used.
        this.name = name.substring(contextKey.length() + 1);
        init();
    }

    private void init() {
        // The last '$' splits the name, e.g. xdb_abc$3 gives alias xdb_abc and suffix 3, and
        // t_a$m5 gives t_a and m5.
        int delimIndex = name.lastIndexOf(table_sharding_delim);
        if (delimIndex != -1) {
            originalName = aliasName = name.substring(0, delimIndex); // 后端数据库真实存在的表名（原型、快照、别名、分表）
            suffix = name.substring(delimIndex + 1); // 分表的后缀
            originalName = AliasManager.get().getTableOriginalName(aliasName);
        } else {
            // No '$' means the name is the original, and the alias is looked up from it.
            originalName = name;
            aliasName = AliasManager.get().getTableAliasName(originalName);
        }
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getSuffix() {
        ensureIsShardingTable();
        return suffix;
    }

    /**
     * 是否非分表表名
     */
    public boolean isSuffixEmpty() {
        return suffix == null || suffix.length() == 0;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getPrototypeTable() {
        String proTable = originalName + table_prototype_suffix;
        return proTable;
    }

    public String getOriginalsnapTable(){
        String oriTable = originalName + table_originalsnap_suffix;
        return oriTable;
    }

    public String getMapTable() {
        String mapTable = originalName + table_map_suffix;
        return mapTable;
    }

    public String getPKTable() {
        String pkTable = originalName + table_pk_suffix;
        return pkTable;
    }

    public String getPKTempTable() {
        String pkTable = originalName + table_pk_temp_suffix;
        return pkTable;
    }

    public String getMovingTable() {
        String mvTable = originalName + table_moving_suffix;
        return mvTable;
    }

    /**
     * 获取迁移表
     */
    public String getMovingTable(long shardingIndex) {
        // -1 selects the base moving table with no index.
        if(shardingIndex == -1){
            return getMovingTable();
        }
        return getMovingTable(String.valueOf(shardingIndex));
    }

    public String getMovingTable(String shardingSuffix) {
        // Built from the alias, e.g. alias xdb_abc and suffix 3 give xdb_abc$m3.
        String mvTable = aliasName + table_moving_suffix + shardingSuffix;
        return mvTable;
    }

    public String getShardingTable(long shardingIndex) {
        if(shardingIndex == -1){ //原型表
            return getPrototypeTable();
        }
        return getShardingTable(String.valueOf(shardingIndex));
    }

    public String getShardingTable(String shardingSuffix) {
        // E.g. alias xdb_abc and suffix 3 give xdb_abc$3.
        String srdTable = aliasName + table_sharding_delim + shardingSuffix;
        return srdTable;
    }

    public long getShardingIndex() {
        ensureIsShardingTable();
        // A suffix that is not a number, such as _ or m5, throws NumberFormatException.
        return Long.parseLong(suffix);
    }

    public long getMovingIndex() {
        ensureIsShardingTable();
        // Reads the digits after the last 'm', e.g. m12 gives 12; a suffix with no 'm', such as 3,
        // gives -1.
        int movingIndex = suffix.lastIndexOf(table_moving_delim);
        if (movingIndex != -1) {
            return Long.parseLong(suffix.substring(movingIndex + 1));
        }
        return -1;
    }

    private void ensureIsShardingTable() {
        if (suffix == null || suffix.length() == 0) {
            throw new IllegalArgumentException(BosRes.get("bos-xdb", "TableName_0", "{0}不是分表名。", name));
        }
    }

    public boolean isOriginalTable(){
        // True for names without '$', whose originalName is the name itself.
        return name.equals(originalName);
    }

    public boolean isPrototypeTable() {
        return name.endsWith(table_prototype_suffix);
    }

    public boolean isOriginalSnapTable() {
        return name.endsWith(table_originalsnap_suffix);
    }

    public boolean isDataTable() {
        if(suffix == null || suffix.length() == 0) {
            return false;
        }

        // Only all-digit suffixes count: 3 does, m3 and _ do not.
        return suffix.matches("\\d+");
    }

    public boolean isMovingTable() {
        if(suffix == null || suffix.length() == 0) {
            return false;
        }

        // An 'm' followed by digits, e.g. m3.
        return suffix.matches("^m\\d+");
    }

    public boolean isMapTable() {
        return name.endsWith(table_map_suffix);
    }

    public boolean isPKTable() {
        return name.endsWith(table_pk_suffix);
    }

    public boolean isPKTempTable() {
        return name.endsWith(table_pk_temp_suffix);
    }

    public boolean isShardingTable(boolean shouldDataTable) {
        if(shouldDataTable) {
            return isDataTable();
        }

        // With false, prototype, map and PK tables count, but not PK temp, snapshot or moving
        // tables.
        return isPrototypeTable() || isMapTable() || isPKTable();
    }
}
