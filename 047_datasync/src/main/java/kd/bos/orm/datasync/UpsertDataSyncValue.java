/*
 * Base for insert and update values. It keeps the column list, the row arrays and, for each row,
 * the owning entity's key, and takes its count from the rows.
 */
package kd.bos.orm.datasync;

import java.util.List;

/**
 * 新增或修改的同步值: 列、行数据及每行所属实体的主键(与行一一对应)
 */
public abstract class UpsertDataSyncValue extends DataSyncValue {

    private static final long serialVersionUID = 1L;

    private final String mainPKName;
    private final List<ColumnInfo> columnsLs;
    private final List<Object[]> rows;
    private final List<Object> entityOids;

    protected UpsertDataSyncValue(String tableName, String entityNumber, String mainPKName, List<ColumnInfo> columnsLs,
            List<Object[]> rows, List<Object> entityOids, boolean isLocal) {
        super(tableName, entityNumber, isLocal);
        this.mainPKName = mainPKName;
        this.columnsLs = columnsLs;
        this.rows = rows;
        this.entityOids = entityOids;
        // The count comes from rows, not entityOids. A null rows list throws here, and all lists
        // are kept as passed, so later changes by the caller show through.
        setCount(rows.size());
    }

    /**
     * 实体主键属性名
     */
    public String getMainPKName() {
        return mainPKName;
    }

    public List<ColumnInfo> getColumnsLs() {
        return columnsLs;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public List<Object> getEntityOids() {
        return entityOids;
    }
}
