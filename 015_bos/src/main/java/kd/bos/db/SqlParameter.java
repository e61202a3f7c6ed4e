/*
 * Holds one SQL statement parameter, made of an optional name, a JDBC type code and a value, and
 * binds it to a PreparedStatement. The main constructor checks or converts the value against the
 * type code: strings are parsed into the matching numeric or boolean type, while other values must
 * be null or of one of the listed exact classes. When binding, getValue turns a Boolean into "1"
 * or "0". XDBConfig then decides whether the value goes to a database-specific filler chosen from
 * the statement's connection or to the generic ParameterSetter.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.bundle.Resources;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateStatement;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * sql 的参数
 */
@SdkPublic
public class SqlParameter implements SelfSetParameter {

    private static final long serialVersionUID = 469460344798827280L;

    private static Log logger = LogFactory.getLog(SqlParameter.class);

    /**
     * Indicates that values of the Java type <code>java.lang.String</code> should be mapped to a
     * JDBC <code>VARCHAR</code>.
     */
    @SdkInternal
    public final static int type_string = 12;

    /**
     * Boolean类型
     */
    @SdkInternal
    public final static int type_boolean = 16;

    /**
     * byte类型
     */
    @SdkInternal
    public final static int type_byte = -6;

    /**
     * 短整型,对应smallint
     */
    @SdkInternal
    public final static int type_short = 5;

    /**
     * 整型
     */
    @SdkInternal
    public final static int type_int = 4;

    /**
     * Long类型,对应bigint
     */
    @SdkInternal
    public final static int type_long = -5;

    /**
     * decimal类型
     */
    @SdkInternal
    public final static int type_decimal = 3;

    /**
     * 时间戳类型
     */
    @SdkInternal
    public final static int type_timestamp = 93;

    /**
     * other类型
     */
    @SdkInternal
    public static final int type_other = 1111;

    private String name; // 参数名

    /**
     * Defaults to type_other (1111, the same code as java.sql.Types.OTHER), a code the constructor
     * does not check.
     */
    private int dbType = type_other; // 数据库字段类型

    private Object value; // 参数的值

    @SdkInternal
    public SqlParameter() {
    }

    @SdkInternal
    public SqlParameter(Object value) {

        // getType ignores its argument and returns type_other, so this constructor and the
        // Class-based one skip every value check and store the value as given, null included.
        this(getType(value == null ? null : value.getClass()), value);
    }

    @SdkInternal
    public SqlParameter(Class<?> clsType, Object value) {

        this(getType(clsType), value);
    }

    @SdkInternal
    public SqlParameter(int columnType, Object value) {

        this(null, columnType, value);
    }

    public SqlParameter(String name, int columnType, Object value) {

        this.name = name;
        dbType = columnType;

        try {
            // Type codes without a case, such as type_string, type_timestamp or type_other, leave
            // the value untouched.
            switch (columnType) {
            case type_int:
                // A parse failure, for example Integer.valueOf("1.5") throwing
                // NumberFormatException, is caught below and reported with the name, type and
                // value.
                if (value instanceof String) {
                    value = Integer.valueOf((String) value);
                }
                else {
                    matchValueType(name, "integer", value, short.class, Short.class, int.class,
                        Integer.class);
                }
                break;
            case type_long:
                if (value instanceof String) {
                    value = Long.valueOf((String) value);
                }
                else if (value instanceof BigDecimal) {
                    // The fraction of a BigDecimal is dropped, so 12.9 is stored as the long 12.
                    value = ((BigDecimal) value).longValue();
                }
                else {
                    // bigint also accepts an Integer, which is stored as an Integer and is not
                    // widened to Long.
                    matchValueType(name, "bigint", value, long.class, Long.class, int.class,
                        Integer.class);
                }
                break;
            case type_short:
                if (value instanceof String) {
                    value = Short.valueOf((String) value);
                }
                else {
                    matchValueType(name, "short", value, short.class, Short.class);
                }
                break;
            case type_byte:
                if (value instanceof String) {
                    value = Byte.valueOf((String) value);
                }
                else {
                    matchValueType(name, "byte", value, byte.class, Byte.class);
                }
                break;
            case type_boolean:
            case Types.BIT:
                if (value instanceof String) {
                    // Only "1" or "true" in any letter case gives true; "yes" or "0" gives false.
                    value = "1".equals((String) value)
                        || Boolean.parseBoolean((String) value) ? true : false;
                }
                else {
                    matchValueType(name, "boolean", value, boolean.class, Boolean.class);
                }
                break;
            case Types.NUMERIC:
            case type_decimal:
            case Types.DOUBLE:
                // For NUMERIC, DECIMAL and DOUBLE a string is parsed as a Double, so "0.1" is
                // stored as a Double. Non-string values of the listed classes, BigDecimal
                // included, are stored unchanged.
                if (value instanceof String) {
                    value = Double.valueOf((String) value);
                }
                else {
                    matchValueType(name, "double", value, float.class, Float.class, int.class,
                        Integer.class, long.class, Long.class, double.class, Double.class,
                        BigDecimal.class);
                }
                break;
            case Types.FLOAT:
            case Types.REAL:
                if (value instanceof String) {
                    // For FLOAT and REAL a string is parsed as a Float, while Integer and Long
                    // values are kept as they are.
                    value = Float.valueOf((String) value);
                }
                else {
                    matchValueType(name, "float", value, float.class, Float.class, int.class,
                        Integer.class, long.class, Long.class);
                }
                break;
            }
        }
        catch (Exception e) {
            // Parse errors and matchValueType's IllegalArgumentException both end here, so a bad
            // value always raises a KDException with paramError and the value field is left unset.
            throw new KDException(BosErrorCode.paramError,
                "SqlParameter init error, columnName:" + name + ", columnType:"
                        + columnType + ", columnValue:" + value + ".",
                e);
        }
        this.value = value;
    }

    /**
     * Requires the value's exact runtime class to be one of matchClasses, so a subclass does not
     * match, and null always passes. On a mismatch it logs and throws an IllegalArgumentException
     * naming the parameter (empty if null), the expected tag, and the value with its class.
     */
    private static void matchValueType(String name, String tag, Object value, Class<?>... matchClasses) {
        if (value == null) {
            return;
        }
        Class<?> cls = value.getClass();
        boolean matched = false;
        for (Class<?> matchCls : matchClasses) {
            if (cls == matchCls) {
                matched = true;
                break;
            }
        }
        if (matched) {
            return;
        }
        else {
            name = name == null ? "" : name;
            String msg = name + Resources
                    .get("bos-dbengine", "SqlParameter_0", "要求参数类型", new Object[0])
                    + tag + Resources
                            .get("bos-dbengine", "SqlParameter_1", ", 实际传入值：",
                                    new Object[0])
                    + value + " type=" + cls;
            IllegalArgumentException e = new IllegalArgumentException(msg);
            logger.error(e);
            throw e;
        }
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {

        this.name = name;
    }

    /**
     * @param dbType
     *            the dbType to set
     */
    public void setDbType(int dbType) {

        // Like the other setters, this assigns directly and bypasses the constructor's conversion
        // and checks.
        this.dbType = dbType;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(Object value) {

        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {

        return name;
    }

    /**
     * @return the dbType
     */
    public int getDbType() {

        return dbType;
    }

    /**
     * @return the value
     */
    @Override
    public Object getValue() {
        // A Boolean is bound as the string "1" or "0", so a "true" string converted in the
        // constructor reaches the statement as "1".
        if (value instanceof Boolean) {
            return ((boolean) value) ? "1" : "0";
        }
        return value;
    }

    @Override
    @SdkInternal
    public void setValue(PreparedStatement ps, int paramIndex) throws SQLException {
        // The database type comes from the statement's DelegateConnection when ps is a
        // DelegateStatement, otherwise from the current connection holder; a null type fails with
        // a KDException naming the statement class.
        if (XDBConfig.paramUseOpenGaussFiller()) {
            kd.bos.xdb.datasource.DBType type;
            if (ps instanceof DelegateStatement) {
                type = ((DelegateConnection) ps.getConnection()).getDBType();
            }
            else {
                type = ConnectionProvider.get().getConnectionHolder().getDBType();
            }
            if (type == null) {
                throw new KDException(BosErrorCode.parse,
                    new Object[] { "SqlParameter setValue Error , Illegal statement: " + ps.getClass() });
            }
            // Both branches bind getValue() rather than the raw field, and pass dbType along with
            // the value and index.
            ParameterFillerFactory.get(type).set(ps, getValue(), paramIndex, dbType);
        }
        else {
            ParameterSetter.set(ps, getValue(), paramIndex, dbType);
        }
    }

    @Override
    public String toString() {

        // Uses the raw value, so a Boolean prints as "true" or "false", unlike getValue's "1" or
        // "0".
        return String.valueOf(value);
    }

    /**
     * Returns type_other for any class, and for null.
     */
    private static int getType(Class<?> clsType) {
        return type_other;
    }

}
