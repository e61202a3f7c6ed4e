/*
 * Runs maintenance statements on single tables reached through a DBRoute: counting rows, dropping,
 * truncating, renaming to a backup and then removing the backup's indexes for each database type.
 * Almost every statement goes through wrapSQL, which adds the no-sharding hint and, when asked, a
 * dialect marker; the stored-procedure calls p_ModifyObjectName and p_DropIdx get the hint only.
 * backupTable leads into clearAllIndex, whose Oracle-style and gs branches feed dropTableIndex.
 * startConfig and endConfig share a counter so the global query timeout stays raised while any
 * caller needs it, and the remaining helpers map an entity's primary key to key and temp-table
 * types.
 */
package kd.bos.xdb.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

/**
 * 表操作相关的一些工具类方法 。
 *
 */
public final class ActionUtil {
    /**
     * Timeout in seconds that startConfig applies while at least one caller sits between
     * startConfig and endConfig.
     */
    private static final int LONG_QUERY_TIMEOUT_SECONDS = 3000;
    /**
     * 默认查询超时时间
     */
    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = XDBConfig.get().getQueryTimeoutSeconds();
    /**
     * Counts startConfig calls not yet matched by endConfig; both methods also lock on it, so each
     * count change and its timeout switch happen together.
     */
    private static final AtomicInteger handlerCount = new AtomicInteger();

    /**
     * 获取指定的表的记录数 。
     *
     * @param tableName       表名
     * @param route           路由key
     * @return              记录数，表不存在时返回-1
     */
    public static long countTableRecord(DBRoute route, String tableName) {
        // The statement is built before the existence check but runs only when the table exists;
        // otherwise -1 is returned so a missing table can be told apart from an empty one.
        String sql = wrapSQL("select count(1) c from "+tableName, true, true);
        if(DB.exitsTable(route, tableName)) {
            return DB.query(route, sql, rs -> {
                // count(1) yields exactly one row, so a single next() positions on it.
                rs.next();
                return rs.getLong(1);
            });
        }
        return -1;
    }

    /**
     * 删除指定的表。
     *
     * @param tableName       表名
     * @param route           路由key
     */
    public static void dropTable(DBRoute route, String tableName) {
        if(DB.exitsTable(route, tableName)) {
            String sql = wrapSQL("drop table "+tableName, true, true);
            DB.execute(route, sql);
        }
    }

    /**
     * 清空(truncate)指定的表。
     *
     * @param tableName       表名
     * @param route           路由key
     */
    public static void truncateTable(DBRoute route, String tableName) {
        if(DB.exitsTable(route, tableName)) {
            String sql = wrapSQL("truncate table "+tableName, true, true);
            DB.execute(route, sql);
        }
    }

    /**
     * 备份表(重命名表)，默认后缀是$BAK 。
     *
     * @param tableName       表名
     * @param route           路由key
     */
    public static void backupTable(DBRoute route, String tableName) {
        // The type comes from the current connection holder, not from route, and it is still
        // needed after the existence check because clearAllIndex runs in either case.
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        if(DB.exitsTable(route, tableName)) {
            String sql;
            if (DBType.postgresql == dbType) {
                // PostgreSQL renames with plain DDL to a lowercase $bak suffix; clearAllIndex
                // lowercases the name it receives, so both refer to the same table.
                sql = "alter table " + tableName + " rename to " + tableName + "$bak";
                sql = wrapSQL(sql, true, true);
            } else {
                // Other databases rename through p_ModifyObjectName with an uppercase name, and
                // the name stays uppercase so the later name + "$BAK" matches the renamed table.
                tableName = tableName.toUpperCase();
                sql = "exec p_ModifyObjectName '', '" + tableName + "', '" + tableName + "$BAK', 'OBJECT','';";
                sql = wrapSQL(sql, false, true);
            }
            DB.execute(route, sql);
        }
        //清空备份表的所有索引
        clearAllIndex(dbType, route, tableName+"$BAK");
    }

    /**
     * 清空指定备份表的所有索引
     *
     * @param dbType          数据库类型
     * @param dbRoute         路由器
     * @param tableName       表名
     */
    static void clearAllIndex(DBType dbType, DBRoute dbRoute, String tableName){
        switch (dbType){
            case dm:
            case oracle:{
                // The DDL text of each index is fetched because the index name is cut out of it
                // below; the hint is added before KSQL.dialect translates the statement.
                String sql = NoShardingHint.genNoShardingSQL("SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?");
                sql = KSQL.dialect(sql);
                List<String> indexNames = DB.query(dbRoute, sql, new Object[]{tableName.toUpperCase()}, rs -> {
                    List<String> indexes = new ArrayList<>(4);
                    while (rs.next()){
                        String createIndexSQL = rs.getString(1);
                        if(createIndexSQL.indexOf("$$\" ON \"") != -1){
                            //系统索引
                            continue;
                        }
                        String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")")+1);//CREATE INDEX "HSBI_CRK_FASSETPRODUCT_LOG"."POFB_FBUDTQA_Y5gI$$" ON "HSBI_CRK_FASSETPRODUCT_LOG" ("FID", "FDATE", "FENTRYID")
                        // Takes the text up to the first ')' and then the part between "INDEX "
                        // and " ON ": for CREATE INDEX "S"."I" ON "T" ("A") this gives "S"."I",
                        // whose last dot-separated part "I" unwraps to I.
                        int p1 = buf.indexOf("INDEX");
                        int p2 = buf.indexOf(" ON ");
                        String indexNameStr = buf.substring(p1+6, p2);//"HSBI_CRK_FASSETPRODUCT_LOG"."POFB_FBUDTQA_Y5gI$$
                        //去掉Schema
                        String[] indexNameArr = indexNameStr.split("\\.");
                        String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length-1]);
                        indexes.add(oriIndexName);
                    }
                    return indexes;
                });
                // Indexes are dropped after the query has returned, not while its result set is
                // still being read.
                dropTableIndex(dbRoute, tableName, indexNames);
                indexNames.clear();
            }
            break;
            case gs:
            case gs100:{
                // The gs branches pass the table name as given, without changing its case.
                String sql = "select index_name from USER_IND_COLUMNS where table_name =? order by index_name,column_position";
                List<String> indexNames = DB.query(dbRoute, sql, new Object[]{tableName}, rs -> {
                    List<String> indexes = new ArrayList<>(4);
                    while (rs.next()){
                        indexes.add(rs.getString("index_name"));
                    }
                    return indexes;
                });
                dropTableIndex(dbRoute, tableName, indexNames);
                indexNames.clear();
            }
            break;
            case mysql:
                //Nothing to do
                break;
            case postgresql:{
                // Lowercased to match how PostgreSQL stores unquoted identifiers, e.g. T$BAK
                // becomes t$bak.
                tableName = tableName.toLowerCase();
                // The primary-key index is dropped through the metadata layer first, and only when
                // one exists; after that every index reported by queryIndexInfos is dropped.
                PkInfo pkInfo = MetaFactory.getMeta().queryPkInfo(tableName);
                if (pkInfo.getIndexName() != null) {
                    MetaFactory.getMeta().dropPkIndex(tableName, pkInfo.getIndexName());
                }
                List<IndexInfo> indexInfoList = MetaFactory.getMeta().queryIndexInfos(tableName);
                for(IndexInfo indexInfo : indexInfoList){
                    MetaFactory.getMeta().dropIndex(tableName, indexInfo.getIndexName());
                }
            }
            break;
            default:
                throw new UnsupportedOperationException("Unsupport this dbType="+dbType);
        }
    }

    /**
     * 删除指定表的指定索引
     *
     * @param dbRoute         路由器
     * @param tableName       表名
     * @param indexNames      表索引
     */
    static void dropTableIndex(DBRoute dbRoute, String tableName, List<String> indexNames){
        // Each name becomes its own p_DropIdx statement, run at once without the dialect marker;
        // an empty list runs nothing.
        for(String indexName : indexNames){
            StringBuilder dropTableIndex = new StringBuilder(256);
            dropTableIndex.append("EXEC p_DropIdx '");
            dropTableIndex.append(indexName);
            dropTableIndex.append("', '");
            dropTableIndex.append(tableName);
            dropTableIndex.append("';");
            String sql = wrapSQL(dropTableIndex.toString(), false, true);
            DB.execute(dbRoute, sql);
        }
    }

    /**
     * Must be paired with endConfig; only the first of overlapping calls, where the count goes
     * from 0 to 1, changes the global timeout.
     */
    public static void startConfig() {
        synchronized (handlerCount) {
            int c = handlerCount.incrementAndGet();
            if (c == 1) {
                XDBConfig xconfig = XDBConfig.get();
                xconfig.setQueryTimeoutSeconds(LONG_QUERY_TIMEOUT_SECONDS);
            }
        }
    }

    /**
     * Restores the timeout read at class load only when the count falls back to 0: two overlapping
     * starts give counts 1 and 2, the ends give 1 and then 0, so only the second end resets it.
     */
    public static void endConfig() {
        synchronized (handlerCount) {
            int c = handlerCount.decrementAndGet();
            if (c == 0) {
                XDBConfig xconfig = XDBConfig.get();
                xconfig.setQueryTimeoutSeconds(DEFAULT_QUERY_TIMEOUT_SECONDS);
            }
        }
    }

    /**
     * 对sql进行包装：加No-Sharding和加方言Hint。
     */
    public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
        if(noSharding) {
            sql = NoShardingHint.genNoShardingSQL(sql);
        }
        if(dialect) {
            sql = "/*dialect*/" + sql;
        }
        return sql;
    }

    /**
     * Puts the delimiter only between elements: {"a","b"} with "," gives "a,b", and an empty array
     * gives no text.
     */
    public static String joinArray(String[] array, String delim) {
        StringBuilder sb = new StringBuilder();
        int n = array.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(delim);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * 执行sql
     */
    public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
        kd.bos.db.DBType dbType = DB.getDBType(dbRoute);
        // On MySQL the statement runs under PKTempTableHint.skip(), and try-with-resources closes
        // the hint right after execution; other databases execute directly.
        if(dbType == kd.bos.db.DBType.MySQL){//处理下MYSQL配置 临时表实现
            try(PKTempTableHint hint = PKTempTableHint.skip()) {
                DB.execute(dbRoute, sqlBuilder);
            }
        }else{
            DB.execute(dbRoute, sqlBuilder);
        }
    }

    /**
     * Looks up the entity's primary key through ORM; a String-typed key maps to pk_string and any
     * other type maps to pk_long.
     */
    public static PkTypeEnum getPkTypeEnum(String entitynumber){
        ISimpleProperty property =  ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
        PkTypeEnum type = null;
        if (property.getPropertyType() == String.class){
            type = PkTypeEnum.pk_string;
        } else {
            type = PkTypeEnum.pk_long;
        }
        return type;
    }

    /**
     * Built on getPkTypeEnum: pk_string gives PK_BIGSTRING and anything else gives PK_LONG.
     */
    public static PKTempTableType getPKTempTableTypeEnum(String entitynumber){
        PkTypeEnum pkTypeEnum = getPkTypeEnum(entitynumber);
        if(pkTypeEnum == PkTypeEnum.pk_string) {
            return PKTempTableType.PK_BIGSTRING;
        }
        return PKTempTableType.PK_LONG;
    }

    public static void renameTable(DBRoute route, String pkTable, String pkTempTable) {
        StringBuilder renameSql = new StringBuilder();
        // Renames pkTempTable to pkTable (the source comes first in the procedure call),
        // uppercasing both with Locale.ENGLISH so the result does not depend on the default
        // locale; no existence check is made.
        renameSql.append("exec p_ModifyObjectName '', '").append(pkTempTable.toUpperCase(Locale.ENGLISH)).append("', '").append(pkTable.toUpperCase(Locale.ENGLISH)).append("', 'OBJECT',''");
        String sql = wrapSQL(renameSql.toString(), false, true);
        DB.execute(route, sql);
    }
}
