/*
 * Value object pairing a table name with the field that links it to the entity key. Equality and
 * hash use both fields and are case-sensitive, so instances work as set or map keys.
 */
package kd.bos.orm.datasync.agent;

import java.util.Objects;

/**
 * 实体的一张表及其关联字段(关联到实体主键)
 */
public class TableInfo {

    private String tableName;
    private String relationField;

    /**
     * Leaves both fields null, which equals and hashCode accept through Objects.
     */
    public TableInfo() {
    }

    public TableInfo(String tableName, String relationField) {
        this.tableName = tableName;
        this.relationField = relationField;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Changing a field of an instance already in a hash set or map changes its hash, and the
     * instance can no longer be found there.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRelationField() {
        return relationField;
    }

    public void setRelationField(String relationField) {
        this.relationField = relationField;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TableInfo)) {
            return false;
        }
        TableInfo other = (TableInfo) o;
        return Objects.equals(tableName, other.tableName) && Objects.equals(relationField, other.relationField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, relationField);
    }
}
