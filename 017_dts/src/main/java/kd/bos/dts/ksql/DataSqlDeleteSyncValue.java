/*
 * Describes one SQL delete for synchronisation: the primary-key values of the rows it touches, the
 * SQL that found them and the WHERE text, with getCount giving how many ids were collected.
 */
package kd.bos.dts.ksql;

import java.util.ArrayList;
import java.util.List;

/**
 * sql删除的数据同步值对象
 */
public class DataSqlDeleteSyncValue extends DataSqlSyncValue {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps insertion order and allows duplicates, unlike the update value's set; getIds returns
     * this live list, not a copy.
     */
    private List<Object> ids = new ArrayList<>();

    private String queryIdSql;

    private String where;

    public DataSqlDeleteSyncValue(String tableName, String entityNumber, String pkField, boolean isLocal) {
        super(tableName, entityNumber, pkField, isLocal);
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public List<Object> getIds() {
        return ids;
    }

    public void addId(Object id) {
        ids.add(id);
    }

    public boolean removeId(Object id) {
        return ids.remove(id);
    }

    public String getQueryIdSql() {
        return queryIdSql;
    }

    public void setQueryIdSql(String queryIdSql) {
        this.queryIdSql = queryIdSql;
    }

    @Override
    public int getCount() {
        return this.ids.size();
    }
}
