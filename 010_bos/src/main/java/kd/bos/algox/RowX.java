/*
 * Holds one row as a plain Object array addressed by column position, with typed getters that
 * convert on demand. Each getter returns null for a null cell, returns the value as is when it
 * already has the requested class, and otherwise converts it through DataType.convertValue. The
 * array is shared, not copied, by the array constructor, setValues and values(); only copy() makes
 * a separate array.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 行数据封装，以数组序号方式进行对应字段的处理
 */
@SdkPublic
public final class RowX implements RowFeature, Serializable {
    private static final long serialVersionUID = -1553549880415022925L;

    private Object[] values;

    @SdkInternal
    public RowX(int length) {
        // Every cell starts as null.
        values = new Object[length];
    }

    @SdkInternal
    public RowX(Object[] values) {
        // The caller's array becomes the row's storage, so later writes through either reference
        // are visible to both.
        this.values = values;
    }

    /**
     * 设置各个字段的值数组
     * @param values        字段的值数组，即每个字段的值对应数组元素（序号），因此择顺序与数据集的字段顺序一致
     */
    public final void setValues(Object[] values) {
        this.values = values;
    }

    /**
     * 根据字段序号获取对应的数值
     * @param index     字段序号
     * @return      字段的数值
     */
    @Override
    public final Object get(int index) {
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException; no row meta is
        // consulted.
        return values[index];
    }

    /**
     * 设置指定字段的数值
     * @param index     字段序号
     * @param value     字段值
     */
    public final void set(int index, Object value) {
        values[index] = value;
    }

    /**
     * 获取行中存在的总字段数
     * @return  字段数
     */
    public final int size() {
        return values.length;
    }

    /**
     * 获取字段值数组
     * @return      值数组的引用
     */
    public final Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    /**
     * 根据字段序号获取对应字段值的字符串
     * @param index     字段序号
     * @return  字段值字符串
     */
    public String getString(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }

        // A non-String value, e.g. an Integer, goes through DataType's string conversion, so its
        // exact text depends on that converter.
        return (String) DataType.convertValue(DataType.StringType, v);
    }

    /**
     * 获取指定序号字段值的整形值
     * @param index     字段序号
     * @return   整形值
     */
    public Integer getInteger(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        // Only an exact Integer takes the fast path; a Long or BigDecimal holding 7 is converted
        // through DataType instead of being cast.
        if (v instanceof Integer) {
            return (Integer) v;
        }

        return (Integer) DataType.convertValue(DataType.IntegerType, v);
    }

    /**
     * 获取指定序号字段值的长整形值
     * @param index     字段序号
     * @return           长整形值
     */
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }

        if (v instanceof Long) {
            return (Long) v;
        }

        return (Long) DataType.convertValue(DataType.LongType, v);
    }

    /**
     * 获取指定序号字段值的布尔值
     * @param index     字段序号
     * @return          布尔值
     */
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

    /**
     * 获取指定序号字段值的大数值
     * @param index     字段序号
     * @return          大数值
     */
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }

        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    /**
     * 获取指定序号字段值的双精度浮点值
     * @param index     字段序号
     * @return          双精度浮点值
     */
    public Double getDouble(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double) v;
        }

        return (Double) DataType.convertValue(DataType.DoubleType, v);
    }

    /**
     * 获取指定序号字段值的日期值
     * @param index     字段序号
     * @return          日期值
     */
    public Date getDate(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        // Any Date subclass, including java.sql.Timestamp, passes this check and is returned
        // unchanged.
        if (v instanceof Date) {
            return (Date) v;
        }

        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    /**
     * 获取指定序号字段值的时间辍值
     * @param index     字段序号
     * @return          时间辍值
     */
    public Timestamp getTimestamp(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        // A plain java.util.Date fails this test and is converted, since Timestamp is the
        // subclass, not the parent.
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }

        return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
    }

    /**
     * 按照字典数据格式，生成map数据集，数据集的键名采用段字别名(RowMeta#getFieldAlias)
     * @param rowMeta   字段元数据对象
     * @param reuse     map的输出对象（可以为null）
     * @return          map数据集
     */
    public Map<String, Object> toMap(RowMeta rowMeta, Map<String, Object> reuse) {
        // The new map is sized from the row meta, while the loop below runs over this row's own
        // length, so the meta must hold at least size() aliases.
        if (reuse == null)
            reuse = new HashMap<String, Object>(rowMeta.getFieldCount());

        for (int i = 0; i < values.length; ++i) {
            // A supplied map is not cleared, so keys from an earlier row that this row does not
            // overwrite stay in it. Values are put by position, so two equal aliases leave only
            // the later column's value.
            reuse.put(rowMeta.getFieldAlias(i), values[i]);
        }
        return reuse;
    }

    public RowX copy() {
        // A shallow copy: the new row has its own array, but the cell objects themselves are
        // shared.
        Object[] copy = Arrays.copyOf(values, values.length);
        return new RowX(copy);
    }

}
