/*
 * Holds one DDL statement for a table and uses the base constructor without a key field, so
 * getPkField returns null for it.
 */
package kd.bos.dts.ksql;

/**
 * DDL的数据同步值对象
 */
public class DataDDLSyncValue extends DataSqlSyncValue {

    private static final long serialVersionUID = 1L;

    /**
     * DDL语句
     */
    protected String ddl;

    public DataDDLSyncValue(final String tableName, final String entityNumber, final String ddl, boolean isLocal) {
        super(tableName.toLowerCase(), entityNumber, isLocal);
        this.ddl = ddl;
    }

    public String getDDL() {
        return ddl;
    }
}
