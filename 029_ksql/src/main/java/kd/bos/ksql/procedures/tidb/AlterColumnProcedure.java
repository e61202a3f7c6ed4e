/*
 * Alters one column on TiDB with the same steps as the TDSQL procedure, but names keep their case
 * in the DDL and only the existence lookup compares upper-cased values. If the final ALTER TABLE
 * ... MODIFY fails, the failure is logged and rethrown as a new SQLException whose text rebuilds
 * the P_ALTERCOLUMN call from the arguments.
 */
package kd.bos.ksql.procedures.tidb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.slf4j.helpers.MessageFormatter;

public class AlterColumnProcedure {

    private static final Logger logger = Logger.getLogger(AlterColumnProcedure.class);

    /**
     * upper() on the stored names matches the upper-cased arguments, so the probe does not depend
     * on the stored case.
     */
    private static final String queryColumnSql = "SELECT 1 FROM information_schema.columns WHERE TABLE_SCHEMA = SCHEMA() AND upper(table_name) = '%s' AND upper(column_name) = '%s'";

    private static final String dropColumnSql = "ALTER TABLE %s DROP COLUMN %s";

    private static final String updateDefaultValueSql = "UPDATE %s SET %s = %s WHERE %s IS NULL";

    public static void call(Statement statement,
                            String tableName,
                            String columnName,
                            String columnType,
                            String columnIsNull,
                            String modifyFlag,
                            String defaultValue) throws SQLException {
        String realColumnType = toColumnType(columnType);
        // handleDefaultValue returns null for null, empty or NULL input, so the select concat(...)
        // round trip only runs for a real default.
        defaultValue = handleDefaultValue(defaultValue);
        if (defaultValue != null) {
            // 通过数据库求出默认值的字符串形式
            try (ResultSet resultSet = statement.executeQuery(String.format("select concat('%s')", defaultValue))) {
                if (resultSet.next()) {
                    defaultValue = resultSet.getString(1);
                }
            }
        }

        // Character 0 of modifyFlag and an exact, case-sensitive NULL type select the drop; the
        // else branch also reads character 2, so modifyFlag needs at least three characters there.
        if ("1".equals(modifyFlag.substring(0, 1)) && "NULL".equals(columnType)) {
            // 源类型为 NULL 时，若该列存在则删除该列
            try (ResultSet resultSet = statement.executeQuery
                    (String.format(queryColumnSql, tableName.toUpperCase(Locale.ENGLISH), columnName.toUpperCase(Locale.ENGLISH)))) {
                if (resultSet.next()) {
                    statement.execute(String.format(dropColumnSql, tableName, columnName));
                }
            }
        } else {

            // 非空列且标记需要更新时，先用默认值填充已有的空值
            if ("NOT NULL".equalsIgnoreCase(columnIsNull) && "1".equals(modifyFlag.substring(2, 3))
                    && defaultValue != null && defaultValue.length() > 0) {
                statement.execute(String.format(updateDefaultValueSql, tableName, columnName, defaultValue, columnName));
            }

            String defaultSql = "";
            if (defaultValue != null) {
                defaultSql = " DEFAULT " + defaultValue;
            }

            // Any SQLException here is turned into the DO_NOT_ALTER_PRIMARY_KEY message, logged at
            // error level, then thrown as a new SQLException.
            try {
                statement.execute(String.format("ALTER TABLE %s MODIFY %s %s %s %s",
                        tableName, columnName, realColumnType, columnIsNull, defaultSql));
            } catch (SQLException e) {
                String messagePattern = "Unsupported Operation[DO_NOT_ALTER_PRIMARY_KEY]: 当前版本TiDB不支持变更主键为不兼容的数据类型，建议人工迁移处理。Source sql is: EXEC P_ALTERCOLUMN '{}', '{}', '{}', '{}', '{}', '{}';";
                // The parameters fill the {} slots in order; defaultValue is the normalized,
                // database-evaluated form, not the raw argument.
                Object[] params = new Object[]{tableName, columnName, columnType, columnIsNull, modifyFlag, defaultValue};
                String message = MessageFormatter.arrayFormat(messagePattern, params).getMessage();
                AlterColumnProcedure.logger.error(message);
                throw new SQLException(message);
            }

        }
    }

    /**
     * Null, empty or any-case NULL give null, and GETDATE() gives CURRENT_TIMESTAMP padded with
     * spaces. A value starting with {ts in any case loses its first three and last characters,
     * e.g. {ts 'X'} keeps a space and 'X'.
     */
    private static String handleDefaultValue(String defaultValue) {
        String tempValue = null;

        if (defaultValue != null && defaultValue.length() > 0 && !"NULL".equals(defaultValue.toUpperCase(Locale.ENGLISH))) {
            if ("GETDATE()".equals(defaultValue)) {
                tempValue = " CURRENT_TIMESTAMP ";
            } else if (defaultValue.toLowerCase(Locale.ENGLISH).startsWith("{ts")) {
                tempValue = defaultValue.substring(3, defaultValue.length() - 1);
            } else {
                tempValue = defaultValue;
            }
        }

        return tempValue;
    }

    /**
     * IMAGE becomes LONGBLOB, NCLOB and XMLTYPE become LONGTEXT, and otherwise each NVARCHAR is
     * replaced, e.g. NVARCHAR(20) gives VARCHAR(20); matching is case-sensitive.
     */
    private static String toColumnType(String columnType) {
        switch (columnType) {
            case "IMAGE":
                return "LONGBLOB";
            case "NCLOB":
            case "XMLTYPE":
                return "LONGTEXT";
            default:
                return columnType.replaceAll("NVARCHAR", "VARCHAR");
        }
    }

}
