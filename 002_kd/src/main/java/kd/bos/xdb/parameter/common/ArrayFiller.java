/*
 * Binds a whole collection of values to one placeholder, in the form the connected database
 * accepts. doFill first flattens an array, an Iterable or a single value into an Object[], then
 * asks getDBType which database the connection reports. For MySQL it joins the values into a comma
 * string. Otherwise it picks a table type name from sqlType or from the element type, then builds
 * the driver's array or table-valued parameter. The product name is read from connection metadata
 * on every call.
 */
package kd.bos.xdb.parameter.common;

import com.microsoft.sqlserver.jdbc.SQLServerDataTable;
import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

import dm.jdbc.driver.DmdbArray;
import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbPreparedStatement;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.parameter.ParameterFiller;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class ArrayFiller extends ParameterFiller {

    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        if (value == null) {
            stmt.setObject(index, null);
            return;
        }
        Class<?> type = null;
        Object[] params = null;
        // An Object[] is used as is. Any other array, primitives included, is copied through
        // reflection, so int[] {1, 2} becomes Object[] {1, 2} with boxed elements.
        if (value.getClass().isArray()) {
            type = value.getClass().getComponentType();
            if (type == Object.class) {
                params = (Object[]) value;
            } else {
                int c = Array.getLength(value);
                params = new Object[c];
                for (int i = 0; i < c; ++i) {
                    params[i] = Array.get(value, i);
                }
            }
        } else if (value instanceof Iterable) {
            if (value instanceof Collection) {
                params = ((Collection<?>) value).toArray();
            } else {
                // A plain Iterable is drained once into a list to learn its size.
                int c = 0;
                List<Object> list = new LinkedList<>();
                Iterator<?> iter = ((Iterable<?>) value).iterator();
                while (iter.hasNext()) {
                    list.add(iter.next());
                    ++c;
                }
                params = new Object[c];
                list.toArray(params);
            }
        } else {
            // Any other value becomes a one-element list.
            params = new Object[]{value};
        }
        Connection con = stmt.getConnection();
        DBType dbType = getDBType(con);
        if (dbType == DBType.mysql) {
            // Each element is appended by its string form, so [1, 2, 3] binds as "1,2,3" and a
            // null element as "null". An empty input leaves an empty string.
            StringBuilder sb = new StringBuilder(params.length * 19);
            for (Object p : params) {
                sb.append(p);
                sb.append(',');
            }
            if (sb.length() > 0) sb.setLength(sb.length() - 1);
            stmt.setObject(index, sb.toString());
        } else {
            String typeName = null;
            // An explicit integer or character sqlType fixes the table type. Types.OTHER or any
            // other type defers to the element type.
            if (sqlType != Types.OTHER) {
                if (sqlType == Types.BIGINT || sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT) {
                    typeName = "UDT_INTTABLE";
                } else if (sqlType == Types.VARCHAR) {
                    typeName = "UDT_VARCHARTABLE";
                } else if (sqlType == Types.NVARCHAR) {
                    typeName = "UDT_NVARCHARTABLE";
                }
            }
            if (typeName == null) {
                // With no usable component type, the class of the first non-null element decides;
                // if every element is null, type stays null.
                if (type == null || type == Object.class) {
                    for (Object v : params) {
                        if (v != null) {
                            type = v.getClass();
                            break;
                        }
                    }
                }
                // Numbers and int or long arrays map to UDT_INTTABLE, everything else to
                // UDT_NVARCHARTABLE. For example, a List of Long gives UDT_INTTABLE and a String[]
                // gives UDT_NVARCHARTABLE.
                typeName = "UDT_NVARCHARTABLE";
                if (type != null && (Number.class.isAssignableFrom(type) || type == int.class || type == long.class)) {
                    typeName = "UDT_INTTABLE";
                }
            }
            if (dbType == DBType.oracle) {
                OracleConnection ocon = con.unwrap(OracleConnection.class);
                // The descriptor is looked up by name through the unwrapped connection, so a
                // database type with that name must exist.
                ArrayDescriptor des = ArrayDescriptor.createDescriptor(typeName, ocon);
                stmt.unwrap(OraclePreparedStatement.class).setARRAY(index, new ARRAY(des, ocon, params));
            } else if (dbType == DBType.dm) {
                // DM takes the same descriptor-and-array path through its own driver classes.
                DmdbConnection ocon = con.unwrap(DmdbConnection.class);
                dm.jdbc.desc.ArrayDescriptor des = new dm.jdbc.desc.ArrayDescriptor(typeName, ocon);
                stmt.unwrap(DmdbPreparedStatement.class).setArray(index, new DmdbArray(des, ocon, params));
            } else if (dbType == DBType.postgresql) {
                // PostgreSQL receives an original array as is; anything else is bound from the flattened params.
                if (value.getClass().isArray()) {
                    stmt.setObject((index), value, Types.ARRAY);
                } else {
                    // UDT_INTTABLE becomes an int8 array; both character table names become
                    // varchar.
                    stmt.setArray(index, con.createArrayOf("UDT_INTTABLE".equals(typeName) ? "int8" : "varchar", params));
                }
            } else if (dbType == DBType.sqlserver) {
                SQLServerDataTable dataTable = new SQLServerDataTable();
                dataTable.setTvpName(typeName);
                // One column named fid, typed with sqlType, or by the table type when sqlType is Types.OTHER.
                dataTable.addColumnMetadata("fid", sqlType != Types.OTHER ? sqlType
                        : ("UDT_INTTABLE".equals(typeName) ? Types.BIGINT : Types.NVARCHAR));
                // Every element, null included, becomes one row.
                for (Object val : params) {
                    dataTable.addRow(new Object[]{val});
                }
                stmt.unwrap(SQLServerPreparedStatement.class).setObject(index, dataTable);
            } else {
                // The remaining DBType values from getDBType pass the table type name to
                // createArrayOf.
                java.sql.Array array = stmt.getConnection().createArrayOf(typeName, params);
                stmt.setArray(index, array);
            }
        }
    }

    /**
     * Tests the lowercased product name for substrings in the order written, and the first match
     * wins. An unmatched name throws the exception ExceptionUtil.wrap builds from message
     * ParameterSetter_0 with the name filled in.
     */
    private DBType getDBType(Connection con) throws SQLException {
        String dbType = con.getMetaData().getDatabaseProductName().toLowerCase();
        DBType type;
        if (dbType.indexOf("postgresql") != -1) {
            type = DBType.postgresql;
        } else if (dbType.indexOf("mysql") != -1 || dbType.indexOf("mariadb") != -1) {
            type = DBType.mysql;
        } else if (dbType.indexOf("oracle") != -1) {
            type = DBType.oracle;
        } else if (dbType.indexOf("sqlserver") != -1 || dbType.indexOf("microsoft") != -1) {
            type = DBType.sqlserver;
        } else if (dbType.indexOf("dm") != -1) {
            type = DBType.dm;
        } else if (dbType.indexOf("gs") != -1) {
            type = DBType.gs;
        } else if (dbType.indexOf("gs100") != -1 || dbType.indexOf("zenith") != -1) {
            type = DBType.gs100;
        } else if (dbType.indexOf("kingbase") != -1 || dbType.indexOf("kingbasees") != -1) {
            type = DBType.kingbase;
        } else {
            throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ParameterSetter_0", "不支持数据库类型:{0} ", dbType));
        }
        return type;
    }
}
