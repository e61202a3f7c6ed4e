/*
 * Shortens table and index names longer than 22 characters to generated aliases stored in the
 * t_cbs_shard_name_map table on the sys route, and resolves table aliases back to original names.
 * Table lookups in both directions are memoized in static maps keyed by the sharding context key
 * plus the name. Creation runs check, lock, re-check, insert through LockCreateAliasCall, so
 * concurrent callers end up with one stored alias. Rows carry a type flag: '0' for tables and '1'
 * for indexes.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;

class AliasManagerImpl implements AliasManager {

    protected static final AliasManagerImpl INSTANCE = new AliasManagerImpl();

    /**
     * Names of at most 22 characters are used unchanged; a 23-character name gets an alias.
     */
    private static final int table_max_length = 22;
    private static final String table_alias_prefix = "XDB_";
    public static final String index_alias_prefix = "XDB_IDX_";

    /**
     * Original-to-alias and alias-to-original caches, keyed as contextKey#name; the code here only
     * adds entries to them.
     */
    private static final Map<String, String> oriAliCache = new ConcurrentHashMap<>();
    private static final Map<String, String> aliOriCache = new ConcurrentHashMap<>();

    @Override
    public String getTableAliasName(String originalName) {
        if(originalName.length() <= table_max_length) {
            return originalName;
        }

        String key = getContextKey() + '#' + originalName;
        // On a miss the mapping function queries the database, and other callers for the same key
        // wait inside computeIfAbsent.
        return oriAliCache.computeIfAbsent(key, k -> getOrCreateTableAliasName(originalName));
    }

    private String getOrCreateTableAliasName(String originalName) {
        String aliasName = loadAliasName(originalName, '0');
        if(aliasName != null) {
            return aliasName;
        }
        return LockCreateAliasCall.lockAndCall(originalName, () -> {
            // Re-read under the lock: another caller may have inserted the row between the first
            // read and taking the lock, and inserting again would give the name a second alias.
            String ialiasName = loadAliasName(originalName, '0');
            if(ialiasName == null) {
                ialiasName = insertAliasName(originalName, originalName, '0');
            }
            return ialiasName;
        });
    }

    private String loadAliasName(String originalName, char type) {
        String sql = "select falias_name from t_cbs_shard_name_map where ftype = ? and foriginal_name  = ? ";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        AtomicReference<String> aliasName = new AtomicReference<>();
        try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.getAliasName");) { // NOSONAR
            // The name is lowercased because inserts store it lowercased; only the first matching
            // row is read.
            xdbe.query("sys", sql, new Object[]{type, originalName.toLowerCase()}, rs -> {
                try {
                    if(rs.next()) {
                        aliasName.set(rs.getString(1));
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "AliasManagerImpl_0", "获取别名失败:") + originalName + "," + e.getMessage(), e);
                }
            });
        }

        // Null when no row matches.
        return aliasName.get();
    }

    private String insertAliasName(String table_name, String originalName, char type) {
        String sql = "insert into t_cbs_shard_name_map (fid,ftable_name,foriginal_name,falias_name,ftype,fcreatetime) values (?,?,?,?,?,?) ";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));

        // Type '1' yields an XDB_IDX_ prefix and any other type XDB_, followed by a new string id;
        // the returned alias keeps its case while the stored copy is lowercased.
        String aliasName = ('1' == type ? index_alias_prefix : table_alias_prefix) + IDUtil.stringId();

        try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.insertAliasName");) { // NOSONAR
            xdbe.execute("sys", sql, new Object[]{IDUtil.id(), table_name.toLowerCase(),
                    originalName.toLowerCase(), aliasName.toLowerCase(), type, new Date()});
        }

        return aliasName;
    }

    @Override
    public String getTableOriginalName(String aliasName) {
        // Only names that start with XDB_, ignoring case, are treated as aliases; any other name
        // is returned as is.
        if(!aliasName.toUpperCase().startsWith(table_alias_prefix)) {
            return aliasName;
        }

        String key = getContextKey() + '#' + aliasName;
        // A null result from loadOriginalName is not stored by computeIfAbsent, so an unknown
        // alias is queried again on the next call.
        return aliOriCache.computeIfAbsent(key, k -> loadOriginalName(aliasName, '0'));
    }

    private String loadOriginalName(String aliasName, char type) {
        String sql = "select foriginal_name from t_cbs_shard_name_map where ftype = ? and falias_name = ?";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        AtomicReference<String> originalName = new AtomicReference<>();
        try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.getAliasName");) {  // NOSONAR
            xdbe.query("sys", sql, new Object[]{type, aliasName.toLowerCase()}, rs -> {
                try {
                    if(rs.next()) {
                        originalName.set(rs.getString(1));
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "AliasManagerImpl_1", "获取原表名失败:") + aliasName + "," + e.getMessage(), e);
                }
            });
        }
        return originalName.get();
    }

    @Override
    public String getIndexAliasName(String tableName, String oriIndexName) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        // MySQL index names are returned without aliasing or a suffix.
        if(dbType.getId().equals(DBType.mysql.getId())){
            return oriIndexName;
        }

        TableName tn = TableName.of(tableName);
        // Drops everything from a '$' that is not the first character, e.g. idx_a$3 becomes idx_a.
        if(oriIndexName.indexOf("$") > 0){
            oriIndexName = oriIndexName.substring(0, oriIndexName.indexOf("$"));
        }

        // Prototype and snapshot tables append their own suffix, e.g. idx_a on t_a$_ gives
        // idx_a$_.
        if (tn.isPrototypeTable() || tn.isOriginalSnapTable()) {
            return oriIndexName + '$' + tn.getSuffix();
        } else if (tn.isOriginalTable()) {  // 表索引，返回原名
            return oriIndexName;
        } else {  // 分表索引
            // Short index names on a data table keep their name, e.g. idx_a on t_a$3 gives
            // idx_a$3.
            if(oriIndexName.length() <= table_max_length) {
                return oriIndexName + '$' + tn.getSuffix();
            }
            String originalName = tn.getOriginalName();
            // Long index names are replaced by an index alias, then suffixed the same way.
            String aliIndexName = getOrCreateIndexAliasName(originalName, oriIndexName);

            return aliIndexName + '$' + tn.getSuffix();
        }
    }


    /**
     * Unlike table aliases, index aliases have no in-memory cache, so each call reads the map
     * table.
     */
    private String getOrCreateIndexAliasName(String originalName, String oriIndexName) {
        String aliasName = loadAliasName(oriIndexName, '1');
        if(aliasName != null) {
            return aliasName;
        }
        return LockCreateAliasCall.lockAndCall(oriIndexName, () -> {
            String ialiasName = loadAliasName(oriIndexName, '1');
            if(ialiasName == null) {
                ialiasName = insertAliasName(originalName, oriIndexName, '1');
            }
            return ialiasName;
        });
    }

    private static String getContextKey() {
        return ShardingEngineFactory.get().getShardingConfigProvider().getContextKey();
    }
}
