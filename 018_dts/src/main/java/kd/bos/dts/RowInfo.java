/*
 * Carries one row bound for a destination as a plain mutable bean: the writer sets type, table,
 * entity and key, then fills the column map in place. Because the class is Serializable, every key
 * and data value must itself be serializable for the row to be written out.
 */
package kd.bos.dts;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row to write to a destination: operation type, table, entity, key and the column values
 * (by lower-case field name, in the order they were put).
 */
public class RowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String table;
    private String entityNumber;
    private Object key;
    /**
     * Final and returned live by getData, so callers put columns straight into it. LinkedHashMap
     * keeps insertion order, and putting a name again replaces the value but keeps its first
     * position.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
