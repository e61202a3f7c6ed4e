/*
 * Builds or completes row metadata for a JDBC query result and can wrap that result so chosen
 * columns pass through per-field converters. When no QueryMeta is given, createOrFixQueryMeta
 * builds a RowMeta from each column's label and Java class; otherwise it fills in the existing
 * fields that are still UnknownType, matching them by position. setTransFunction registers
 * converters against Field objects. convertResultSet needs rowMeta to be set first, because it
 * walks those fields to build name-keyed and index-keyed lookups for a dynamic proxy.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.WrapCloseResultSet;

public class QueryMeta {

    /**
     * Read once at class load from the orm.decimal_auto_long system property, defaulting to true;
     * it turns on mapping precision-19, scale-0 decimals to Long for the Oracle, DM and GS100
     * types.
     */
    private static final boolean DECIMAL_AUTO_LONG = Boolean
            .parseBoolean(System.getProperty("orm.decimal_auto_long",
                    "true"));

    private RowMeta rowMeta;

    // 字段类型转换
    private Map<Field, Converter> convertFunctions;

    /**
     * Receives the raw column value, with a CLOB already read into a String, and returns what the
     * intercepted getter hands back.
     */
    public static interface Converter {
        Object convert(Object val);
    }

    static QueryMeta createOrFixQueryMeta(QueryMeta qm, ResultSet rs,
            DBType dbType)
    {
        try {
            ResultSetMetaData md = rs.getMetaData();
            if (qm == null) {
                int col = md.getColumnCount();
                Field[] fs = new Field[col];
                // JDBC columns are 1-based and fs is 0-based, hence fs[i - 1]. For example, a
                // column reported as BigDecimal with precision 19 and scale 0 becomes Long, while
                // precision 18 or scale 2 stays BigDecimal.
                if (DECIMAL_AUTO_LONG
                        && (dbType == DBType.Oracle || dbType == DBType.DM
                                || dbType == DBType.GS100))
                {
                    for (int i = 1; i <= col; i++) {
                        String typeName = md.getColumnClassName(i);
                        Class<?> typeCls;
                        if ("java.math.BigDecimal".equals(typeName)
                                && md.getPrecision(i) == 19
                                && md.getScale(i) == 0)
                        {
                            typeCls = Long.class;
                        }
                        else {
                            // An unknown class name makes Class.forName throw, and the catch below
                            // turns that into a runtime exception.
                            typeCls = Class.forName(typeName);
                        }
                        fs[i - 1] = new Field(md.getColumnLabel(i),
                                DataSetDataType.getDataType(typeCls));
                    }
                }
                else {
                    for (int i = 1; i <= col; i++) {
                        String typeName = md.getColumnClassName(i);
                        Class<?> typeCls = Class.forName(typeName);
                        fs[i - 1] = new Field(md.getColumnLabel(i),
                                DataSetDataType.getDataType(typeCls));
                    }
                }
                qm = new QueryMeta();
                qm.setRowMeta(new RowMeta(fs));
            }
            else {
                // Existing fields are matched to columns by position, so the first field is
                // checked against column 1, and only UnknownType fields are overwritten; the
                // decimal-to-Long rule is not applied on this path.
                int i = 0;
                for (Field f : qm.rowMeta.getFields()) {
                    i++;
                    if (f.getDataType() == DataType.UnknownType) {
                        f.setDataType(DataSetDataType.getDataType(
                                Class.forName(md.getColumnClassName(i))));
                    }
                }
            }
            return qm;
        }
        catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    public void setRowMeta(RowMeta md) {
        this.rowMeta = md;
    }

    public void setTransFunction(Field field, Converter p) {
        if (convertFunctions == null) {
            convertFunctions = new HashMap<>();
        }
        convertFunctions.put(field, p);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * A plain result set is wrapped in WrapCloseResultSet first, so the result is that wrapper, or
     * a proxy over it when converters exist.
     */
    public ResultSet convertResultSet(ResultSet rs) {
        if (!(rs instanceof WrapCloseResultSet)) {
            try {
                rs = new WrapCloseResultSet(rs, null);
            }
            catch (SQLException e) {
                throw SecureExceptionUtil.wrapSQLException(e);
            }
        }
        if (convertFunctions != null) {
            final Map<String, Converter> namedConverterMap = new HashMap<>();
            final Map<Integer, Converter> indexiedConverterMap = new HashMap<>();
            // Names are lower-cased so label lookups ignore case, and positions are stored 1-based
            // to match JDBC getters; the field at index 0 is keyed as 1.
            int n = rowMeta.getFieldCount();
            for (int i = 0; i < n; i++) {
                Field field = rowMeta.getField(i);
                Converter func = convertFunctions.get(field);
                if (func != null) {
                    namedConverterMap.put(field.getName().toLowerCase(), func);
                    indexiedConverterMap.put(i + 1, func);
                }
            }
            ResultSet innerRS = rs;
            return (ResultSet) Proxy.newProxyInstance(
                    ResultSet.class.getClassLoader(),
                    new Class[] { ResultSet.class }, (Object proxy, Method method,
                            Object[] args) -> {
                        String name = method.getName();
                        // Only getter calls with arguments are intercepted: a String first
                        // argument is treated as a column label and anything else as an Integer
                        // index. Getters on columns without a converter, and all other methods, go
                        // on unchanged to the wrapped result set.
                        if (args != null && name.startsWith("get")) {
                            Object key = args[0];
                            if (key instanceof String) {
                                Converter converter = namedConverterMap
                                        .get(((String) key).toLowerCase());
                                if (converter != null) {
                                    // The raw value is always read with getObject, whatever getter
                                    // was called, and the converter's output is returned as is.
                                    Object value = innerRS
                                            .getObject((String) key);
                                    if (value instanceof Clob) {
                                        value = readClob((Clob) value);
                                    }
                                    return converter.convert(value);
                                }
                            }
                            else {
                                Converter converter = indexiedConverterMap
                                        .get((Integer) key);
                                if (converter != null) {
                                    Object value = innerRS
                                            .getObject(((Integer) key).intValue());
                                    if (value instanceof Clob) {
                                        value = readClob((Clob) value);
                                    }
                                    return converter.convert(value);
                                }
                            }
                        }
                        return method.invoke(innerRS, args);
                    });
        }
        return rs;
    }

    /**
     * Reads the whole CLOB character stream into a String and closes the reader afterwards; the
     * 12-char buffer only sets how many reads are made.
     */
    private String readClob(Clob clob) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = clob.getCharacterStream()) {
            char[] buf = new char[12];
            int size;
            while ((size = reader.read(buf)) != -1) {
                sb.append(buf, 0, size);
            }
        }
        return sb.toString();
    }
}
