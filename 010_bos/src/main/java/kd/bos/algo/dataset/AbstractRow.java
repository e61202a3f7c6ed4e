/*
 * Base class for rows whose subclasses supply positional get, size, values and getRowMeta. A name
 * lookup goes through the row meta to an index. Each typed getter reads the raw value, passes null
 * through, returns a value that is already of the wanted class unchanged, and converts anything
 * else with DataType.convertValue. defaultConvertValues gives subclasses a values() that reads
 * every column through get(int). persist turns any row into a PersistedRow built by RowFactory
 * from its current values.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, Serializable {
    private static final long serialVersionUID = 1952494707735336912L;

    @Override
    public Object get(String field) {
        return get(field, true);
    }

    /**
     * Resolves the name to an index through the row meta, and a negative index means the field is
     * unknown. With exception true that throws AlgoException. With it false the method yields
     * null, so the caller cannot tell a missing field from a null value.
     */
    public Object get(String field, boolean exception) {
        int index = getRowMeta().getFieldIndex(field);
        if (index < 0) {
            if (exception)
                throw new AlgoException("Field " + field + " not found.");
            return null;
        }
        return get(index);
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof String)
            return (String) v;
        return (String) DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public String getString(String field) {
        // Goes through get(String), so an unknown field name throws instead of returning null; the
        // same holds for every name-based typed getter below.
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof String)
            return (String) v;
        return (String) DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public Integer getInteger(int index) {
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof Integer)
            return (Integer) v;
        return (Integer) DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof Integer)
            return (Integer) v;
        return (Integer) DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof Long)
            return (Long) v;
        return (Long) DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof Long)
            return (Long) v;
        return (Long) DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return (Boolean) DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof Boolean)
            return (Boolean) v;
        return (Boolean) DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public Double getDouble(int index) {
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof Double)
            return (Double) v;
        return (Double) DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof Double)
            return (Double) v;
        return (Double) DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Date getDate(int index) {
        // A java.sql.Timestamp is a subclass of Date, so a Timestamp value passes the instanceof
        // test and is returned as it is, without conversion.
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof Date)
            return (Date) v;
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof Date)
            return (Date) v;
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Timestamp getTimestamp(int index) {
        Object v = get(index);
        if (v == null)
            return null;
        if (v instanceof Timestamp)
            return (Timestamp) v;
        return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
    }

    @Override
    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        if (v == null)
            return null;
        if (v instanceof Timestamp)
            return (Timestamp) v;
        return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
    }

    public abstract Object[] values();

    public abstract RowMeta getRowMeta();

    /**
     * Calls get(i) for each index from 0 to size()-1, so in rows whose get computes or converts,
     * every column is evaluated once here and the array keeps those results; a size of zero yields
     * an empty array.
     */
    protected Object[] defaultConvertValues() {
        int len = size();
        Object[] values = new Object[len];
        for (int i = 0; i < len; i++) {
            Object v = get(i);
            values[i] = v;
        }
        return values;
    }

    /**
     * A row that is already a PersistedRow is returned itself; any other row is copied from
     * values() into a new persisted row with the same meta.
     */
    public AbstractRow persist() {
        if (this instanceof PersistedRow) {
            return this;
        }
        return (AbstractRow) RowFactory.createPersistedRow(getRowMeta(), values(), false);
    }

    /**
     * Unlike persist(), this always builds a new persisted row, even from a PersistedRow, pairing
     * the current values by position with the given meta.
     */
    public AbstractRow persist(RowMeta newRowMeta) {
        return (AbstractRow) RowFactory.createPersistedRow(newRowMeta, values(), false);
    }

    /**
     * Prints values(), so a computed row evaluates all its columns to build this text.
     */
    public String toString() {
        return Arrays.toString(values());
    }
}
