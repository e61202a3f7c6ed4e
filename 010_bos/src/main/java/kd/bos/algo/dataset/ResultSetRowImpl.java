/*
 * Row view over the current cursor position of a JDBC ResultSet. Each get reads the column at call
 * time, choosing the JDBC getter by the field's data type ordinal, and these ordinals are cached
 * from the row meta at construction. The values are those of whatever row the cursor is on when
 * read, and values() or toString take a snapshot by reading every column. SQL errors become
 * AlgoException carrying the field name and the raw value.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

class ResultSetRowImpl extends AbstractRow implements Serializable {
    private static final long serialVersionUID = -1553549880415022925L;

    private final RowMeta rowMeta;
    private final ResultSet rs;
    private final int[] dataTypeOrdinals;

    public ResultSetRowImpl(RowMeta rowMeta, ResultSet rs) {
        this.dataTypeOrdinals = rowMeta.getDataTypeOrdinals();
        this.rowMeta = rowMeta;
        this.rs = rs;
    }

    @Override
    public Object get(int index) {
        try {
            return getObject(rs, dataTypeOrdinals[index], index, rowMeta.isNullable(index));
        } catch (SQLException e) {
            String fieldName = null;
            Object value = null;
            // If collecting the field name and raw value fails too, the message takes that second
            // failure's text, but the original SQLException stays the cause.
            try {
                fieldName = rowMeta.getFieldName(index);
                // JDBC columns are 1-based, so row index i is column i+1 here and throughout
                // getObject.
                value = rs.getObject(index + 1);
            } catch (Exception ex) {
                throw new AlgoException(ex.getMessage() + ".The field name :[" + (fieldName == null ? "" : fieldName) + "],value:[" + (value == null ? "" : String.valueOf(value)) + "].", e);
            }
            throw new AlgoException(e.getMessage() + ".The field name :[" + (fieldName == null ? "" : fieldName) + "],value:[" + (value == null ? "" : String.valueOf(value)) + "].", e);
        }
    }

    @Override
    public int size() {
        return dataTypeOrdinals.length;
    }

    @Override
    public Object[] values() {
        return defaultConvertValues();
    }

    public String toString() {
        return Arrays.toString(values());
    }

    private Object getObject(ResultSet rs, int ordinal, int index, boolean nullable) throws SQLException {
        switch (ordinal) {
            case DataType.BooleanTypeOrdinal:
                // JDBC getBoolean returns false for SQL NULL, and this type has no nullable
                // branch.
                return rs.getBoolean(index + 1);
            case DataType.StringTypeOrdinal:
                return rs.getString(index + 1);
            case DataType.IntegerTypeOrdinal: {
                // JDBC getInt returns 0 for SQL NULL, so a nullable column reads getObject first
                // to keep null. A Number is narrowed with intValue, and any other object falls
                // through to getInt for the driver to convert. The long and double cases follow
                // the same pattern.
                if (nullable) {

                    Object value = rs.getObject(index + 1);
                    if (value == null) {
                        return null;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue();
                    }

                }
                return rs.getInt(index + 1);
            }
            case DataType.LongTypeOrdinal: {
                if (nullable) {

                    Object value = rs.getObject(index + 1);
                    if (value == null) {
                        return null;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).longValue();
                    }

                }
                return rs.getLong(index + 1);
            }
            case DataType.DoubleTypeOrdinal: {
                if (nullable) {

                    Object value = rs.getObject(index + 1);
                    if (value == null) {
                        return null;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    }

                }
                return rs.getDouble(index + 1);
            }
            case DataType.BigDecimalTypeOrdinal:
                // getBigDecimal, getDate, getTimestamp and getString return null for SQL NULL, so
                // these types need no nullable branch.
                return rs.getBigDecimal(index + 1);
            case DataType.DateTypeOrdinal:
                return rs.getDate(index + 1);
            case DataType.TimestampTypeOrdinal:
                return rs.getTimestamp(index + 1);
            case DataType.NullTypeOrdinal:
                return rs.getObject(index + 1);
            // The Null and Any ordinals both return the driver's object unchanged.
            case DataType.AnyTypeOrdinal:
                return rs.getObject(index + 1);
            // Any ordinal not listed throws UnsupportedOperationException naming that ordinal.
            default:
                throw new UnsupportedOperationException("UnImplement for data type :" + ordinal);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }
}
