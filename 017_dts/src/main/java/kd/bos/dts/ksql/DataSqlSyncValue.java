/*
 * Base for SQL-based sync values: it lowercases the table name and key field, and carries the
 * route key plus the original SQL text and bind parameters, which the statement handlers set
 * before each send.
 */
package kd.bos.dts.ksql;

import kd.bos.orm.datasync.DataSyncValue;

/**
 * sql表数据同步值对象
 */
public abstract class DataSqlSyncValue extends DataSyncValue {

    private static final long serialVersionUID = 7783325482415449142L;

    /**
     * 主键名
     */
    protected String pkField;

    /**
     * 路由key
     */
    private String routeKey;

    /**
     * The statement handlers store the raw ksql here and its bind parameters in sourceParams.
     */
    protected String sourceSql;

    protected Object[] sourceParams;

    public String getSourceSql() {
        return sourceSql;
    }

    public void setSourceSql(String sourceSql) {
        this.sourceSql = sourceSql;
    }

    public Object[] getSourceParams() {
        return sourceParams;
    }

    public void setSourceParams(Object[] sourceParams) {
        this.sourceParams = sourceParams;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    /**
     * pkField must not be null, because it is lowercased here.
     */
    public DataSqlSyncValue(String tableName, String entityNumber, String pkField, boolean isLocal) {
        super(tableName.toLowerCase(), entityNumber, isLocal);
        this.pkField = pkField.toLowerCase();
    }

    /**
     * Used where no key field applies, as for DDL values; pkField then stays null.
     */
    public DataSqlSyncValue(String tableName, String entityNumber, boolean isLocal) {
        super(tableName.toLowerCase(), entityNumber, isLocal);
    }

    public String getPkField() {
        return pkField;
    }

}
