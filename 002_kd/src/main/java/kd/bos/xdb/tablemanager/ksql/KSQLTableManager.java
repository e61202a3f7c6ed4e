/*
 * Answers table-existence and table-list questions by querying the KSQL_USERTABLES catalog, and
 * creates map, PK, PK temp and moving tables with DDL. Queries run under a manage context with a
 * no-sharding hint. List lookups match a name prefix with LIKE and then filter the rows through
 * TableName. Each create method takes a per-table lock through LockCreateTableCall, checks
 * existTable inside it, and runs its DDL through an XDBExternal context, creating the table before
 * its indexes.
 */
package kd.bos.xdb.tablemanager.ksql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.AbstractTableManager;
import kd.bos.xdb.tablemanager.LockCreateTableCall;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.action.sharding.table.ExistsTableSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.table.LoadShardingTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class KSQLTableManager extends AbstractTableManager {
    @Override
    public boolean existTable(String tableName) throws SQLException {
        ExistsTableSpan span = null;
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(span = new ExistsTableSpan(tableName));
        }
        // Single quotes are doubled so a name containing one stays inside the SQL string literal.
        String sql = NoShardingHint.genNoShardingSQL("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + tableName.replace("'", "''") + "'");
        try (XDBManageContext xm = XDB.get().withManageContext();) {
            ResultSet rs = XDB.get().query(sql);
            // Only the presence of a row matters; the span is marked as existing only on the true
            // path.
            if (!rs.next()) {
                rs.close();
                return false;
            }
            rs.close();
            if (span != null) span.setExists(true);
            return true;
        }
    }

    @Override
    public String[] getShardingTable(String tableName) throws SQLException {
        LoadShardingTableSpan span = null;
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(span = new LoadShardingTableSpan(tableName));
        }
        TableName tn = TableName.of(tableName);
        // Example: alias t_a on oracle gives the pattern T_A$%. Because _ and % are LIKE
        // wildcards, the pattern can also match other names, which is why each row is filtered by
        // isDataTable below.
        String p = adaptSchemaTableName(tn.getAliasName() + "$") + "%";
        String sql = NoShardingHint.genNoShardingSQL("SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + p.replace("'", "''") + "'");
        List<String> ret = new ArrayList<>();
        try (XDBManageContext xm = XDB.get().withManageContext();) {
            ResultSet rs = XDB.get().query(sql);
            while (rs.next()) {
                // Names are lowercased so that results from databases storing them in upper case
                // compare equal to lowercase names.
                String t = rs.getString(1).toLowerCase();
                if (TableName.of(t).isDataTable()) {
                    ret.add(t);
                }
            }
            rs.close();
        }
        if (span != null) span.setShardingTables(ret);
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Matches the pattern's case to how names are stored in the catalog: upper case for oracle and
     * dm, lower case for postgresql, unchanged otherwise. The DB type comes from the current
     * connection holder, so the result depends on the caller's data source.
     */
    private String adaptSchemaTableName(String table) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        switch (dbType) {
            case oracle:
            case dm:
                return table.toUpperCase();
            case postgresql:
                return table.toLowerCase();
            default:
                return table;
        }
    }

    @Override
    public String[] getMovingTable(String tableName) throws SQLException {
        TableName tn = TableName.of(tableName);
        // Uses the $M prefix with the same case handling, and rows pass only if TableName sees a
        // moving table. Unlike getShardingTable, no metrics span is recorded.
        String p = adaptSchemaTableName(tn.getAliasName() + "$M") + "%";
        String sql = NoShardingHint.genNoShardingSQL("SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + p.replace("'", "''") + "'");
        List<String> ret = new ArrayList<>();
        try (XDBManageContext xm = XDB.get().withManageContext();) {
            ResultSet rs = XDB.get().query(sql);
            while (rs.next()) {
                String t = rs.getString(1).toLowerCase();
                if (TableName.of(t).isMovingTable()) {
                    ret.add(t);
                }
            }
            rs.close();
        }
        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public String createMapTable(String tableName) throws SQLException {
        String mapTable = TableName.of(tableName).getMapTable();
        LockCreateTableCall.lockAndCall(mapTable, () -> {
            // The existence check runs inside the lock so two callers racing on the same name do
            // not both issue create table; if the table is already there the call does nothing and
            // the name is still returned.
            if (!existTable(mapTable)) {
                // fkey is the primary key, and the extra index covers lookups on fkey together
                // with findex.
                String sql = NoShardingHint.genNoShardingSQL("create table " + mapTable + "(fkey varchar(255) primary key, findex bigint, fdesc varchar(255))");
                try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMapTable");) {
                    xdbe.execute(sql);
                    sql = NoShardingHint.genNoShardingSQL("create index ix_" + mapTable + " on " + mapTable + "(fkey, findex)");
                    xdbe.execute(sql);
                }
            }
        });
        return mapTable;
    }

    @Override
    public String createPKTable(String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
        String pkTable = TableName.of(tableName).getPKTable();
        createTable(pkTable, type, drr, indexDefines);
        return pkTable;
    }

    @Override
    public String createPKTempTable(String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
        String pkTempTable = TableName.of(tableName).getPKTempTable();
        createTable(pkTempTable, type, drr, indexDefines);
        return pkTempTable;
    }

    /**
     * Shared by createPKTable and createPKTempTable. drr must not be null, because its partition
     * count is read on every creation.
     */
    private void createTable(String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) {
        LockCreateTableCall.lockAndCall(pkTable, () -> {
            if (!existTable(pkTable)) {
                try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createPKTable");) {
                    DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
                    KSQLTransfer transfer = XDBConfig.get().getKSqlTransfer();
                    StringBuilder sql = new StringBuilder(256).append("create table ")
                            .append(pkTable)
                            .append("(fpk ").append(type.getValue())
                            .append(", findex bigint");
                    // Capacity is one for the fpk/findex index plus one per IndexDefine.
                    List<String> otherSQLList = new ArrayList<>((indexDefines == null) ? 1 : indexDefines.length + 1);
                    // IDUtil.stringId goes into each index name, so indexes on different tables
                    // and fields get distinct names.
                    otherSQLList.add("create index ix_" + IDUtil.stringId() + "_pkindex on " + pkTable + "(fpk,findex)");
                    if (indexDefines != null && indexDefines.length > 0) {
                        for (IndexDefine def : indexDefines) {
                            // Each defined field becomes a column with a default and gets its own
                            // single-column index; an unsupported type throws before any DDL runs.
                            sql.append(", ").append(def.getField()).append(' ');
                            switch (def.getType()) {
                                case STRING:
                                    sql.append("varchar(255) default ' '");
                                    break;
                                case INTEGER:
                                    sql.append("int default 0");
                                    break;
                                case LONG:
                                    sql.append("bigint default 0");
                                    break;
                                case DATE:
                                    sql.append("datetime");
                                    break;
                                default:
                                    throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
                            }
                            StringBuilder indexSQL = new StringBuilder(64).append("create index ix_")
                                    .append(IDUtil.stringId()).append('_').append(def.getField())
                                    .append(" on ").append(pkTable).append('(').append(def.getField()).append(')');
                            otherSQLList.add(indexSQL.toString());
                        }
                    }
                    sql.append(')');
                    // The column list is translated to the target dialect first; the partition
                    // clause is appended afterwards in native syntax, so it bypasses that
                    // translation.
                    String buf = KSQL.dialect(NoShardingHint.genNoShardingSQL(transfer.trans(sql.toString(), dbType)));
                    sql.setLength(0);
                    sql.append(buf);
                    int p = drr.getPartitions();
                    // Partitioning applies only to pk_long tables with a positive partition count.
                    // Example: p = 3 on oracle appends partition by hash(fpk) (partition
                    // p1,partition p2,partition p3); on mysql it appends partition by hash(fpk)
                    // partitions 3; other databases get no partition clause.
                    if (p > 0 && type == PkTypeEnum.pk_long) {
                        switch (dbType) {
                            case oracle:
                                sql.append(" partition by hash(fpk) (");
                                for (int i = 1; i <= p; i++) {
                                    if (i > 1) {
                                        sql.append(',');
                                    }
                                    sql.append("partition p").append(i);
                                }
                                sql.append(')');
                                break;
                            case mysql:
                                sql.append(" partition by hash(fpk) partitions ").append(p);
                                break;
                            default:
                                break;
                        }
                    }
                    // The table is created before its indexes, which need it to exist; the index
                    // statements still pass through translation and dialect conversion.
                    xdbe.execute(sql.toString());
                    for (String otherSQL : otherSQLList) {
                        xdbe.execute(KSQL.dialect(NoShardingHint.genNoShardingSQL(transfer.trans(otherSQL, dbType))));
                    }
                }
            }
        });
    }

    @Override
    public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum type) throws SQLException {
        String movingTable = TableName.of(tableName).getMovingTable(shardingIndex);
        LockCreateTableCall.lockAndCall(movingTable, () -> {
            if (!existTable(movingTable)) {
                // The single fid column takes the primary-key type passed in, and its index is
                // created right after the table.
                String sql = NoShardingHint.genNoShardingSQL("create table " + movingTable + "(fid " + type.getValue() + ")");
                try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMovingTable");) {
                    xdbe.execute(sql);
                    sql = NoShardingHint.genNoShardingSQL("create index ix_" + movingTable + " on " + movingTable + "(fid)");
                    xdbe.execute(sql);
                }
            }
        });
        return movingTable;
    }
}
