/*
 * Describes one SQL update for synchronisation: the SET assignments as Pair entries, the WHERE
 * text, the id-query SQL and the collected primary-key values, which getCount counts.
 */
package kd.bos.dts.ksql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dts.impl.Pair;

/**
 * sql更新的数据同步值对象
 */
public class DataSqlUpdateSyncValue extends DataSqlSyncValue{

    private static final long serialVersionUID = 1L;

    /**
     * A HashSet, so a repeated id counts once and order is not kept; getIds hands out a copy, so
     * changes to that list do not reach this set.
     */
    private Set<Object> ids = new HashSet<>();

    private String where;

    public DataSqlUpdateSyncValue(String tableName, String entityNumber, String pkField, boolean isLocal) {
        super(tableName, entityNumber, pkField, isLocal);
    }

    /**
     * Keeps the order of addSetPair calls.
     */
    private List<Pair> updateList = new ArrayList<>();

    private String queryIdSql;

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public List<Pair> getSetPairs() {
        return updateList;
    }

    public void addSetPair(final Pair s) {
        this.updateList.add(s);
    }

    public List<Object> getIds() {
        return new ArrayList<>(ids);
    }

    public void addId(Object id) {
        ids.add(id);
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
