/*
 * Renames a table or column on TiDB only if it exists: objectType OBJECT or COLUMN, in any case,
 * picks RENAME TABLE or CHANGE COLUMN, and any other value does nothing. The existence checks
 * compare upper-cased names on both sides, while the DDL keeps the caller's spelling.
 */
package kd.bos.ksql.procedures.tidb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class ModifyObjectNameProcedure {

    private static final String queryExistTableSql = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND upper(table_name) = '%s'";

    private static final String renameTableSql = "RENAME TABLE %s TO %s";

    private static final String queryExistColumnSql = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND upper(table_name) = '%s' AND upper(COLUMN_NAME) = '%s'";

    /**
     * fieldType supplies the column's full type, which CHANGE COLUMN requires, e.g. T, A, B, INT
     * gives ALTER TABLE T CHANGE COLUMN A B INT.
     */
    private static final String renameColumnSql = "ALTER TABLE %s CHANGE COLUMN %s %s %s";

    public static void call(Statement statement,
                            String tableName,
                            String objectName,
                            String newObjectName,
                            String objectType,
                            String fieldType) throws SQLException {
        if ("OBJECT".equalsIgnoreCase(objectType)) {
            // 如果源库中表存在，需要重命名
            try (ResultSet resultSet = statement.executeQuery(String.format(queryExistTableSql, objectName.toUpperCase(Locale.ENGLISH)))) {
                if (resultSet.next()) {
                    statement.execute(String.format(renameTableSql, objectName, newObjectName));
                }
            }
        } else if ("COLUMN".equalsIgnoreCase(objectType)) {
            // 如果源库中字段存在，需要重命名
            try (ResultSet resultSet = statement.executeQuery(String.format(queryExistColumnSql, tableName.toUpperCase(Locale.ENGLISH), objectName.toUpperCase(Locale.ENGLISH)))) {
                if (resultSet.next()) {
                    statement.execute(String.format(renameColumnSql, tableName, objectName, newObjectName, fieldType));
                }
            }
        }
    }

}
