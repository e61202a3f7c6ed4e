/*
 * Records one SQL insert as parallel lists of lowercased columns and their values, and remembers
 * which position holds the primary key.
 */
package kd.bos.dts.ksql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

/**
 * sql表插入的数据同步值对象
 */
public class DataSqlInsertSyncValue extends DataSqlSyncValue {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until addClomn sees the key column; values must be added in the same order as
     * columns for this index to match.
     */
    private int pkIndex = -1;

    public DataSqlInsertSyncValue(String tableName, String entityNumber, String pkField, boolean isLocal) {
        super(tableName, entityNumber, pkField, isLocal);

    }

    /**
     * 插入的字段列表
     */
    private List<String> clomns = new ArrayList<>();

    /**
     * 插入的字段值
     */
    private List<Object> values = new ArrayList<>();

    public List<String> getClomns() {
        return clomns;
    }

    public void addClomn(String clomn) {
        clomn = clomn.toLowerCase();
        this.clomns.add(clomn);
        if (clomn.equalsIgnoreCase(this.pkField)) {
            pkIndex = clomns.size() - 1;
        }
    }

    public List<Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        // Example: columns fid, fname with pkField fid give pkIndex 0, so the first value is
        // returned; with no key column KDException is thrown.
        if (pkIndex > -1) {
            return this.values.get(pkIndex);
        }

        throw new KDException(DtsErrorCode.noPKSql);
    }

    public void addValue(Object value) {
        this.values.add(value);
    }

}
