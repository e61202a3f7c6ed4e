/*
 * Replaces a table's primary key: call checks the current schema for a PRIMARY KEY constraint on
 * tableName, drops it if found, then adds a new key over fieldName, with all names used exactly as
 * passed.
 */
package kd.bos.ksql.procedures.tdsql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AlterPKProcedure {

    private static final String queryPKSQL = "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = SCHEMA () AND CONSTRAINT_TYPE = 'PRIMARY KEY' AND TABLE_NAME = '%s'";

    private static final String dropPkSQL = "ALTER TABLE %s DROP PRIMARY KEY";

    private static final String addPkSQL = "ALTER TABLE %s ADD PRIMARY KEY (%s)";

    public static void call(Statement statement,
                            String pkName,
                            String tableName,
                            String fieldName,
                            String isClustered) throws SQLException {
        ResultSet resultSet = statement.executeQuery(String.format(queryPKSQL, tableName));
        if (resultSet.next()) {
            statement.execute(String.format(dropPkSQL, tableName));
        }
        // A null, empty or literal NULL fieldName leaves the table without a primary key after any
        // drop.
        if (null != fieldName && !"".equals(fieldName) && !"NULL".equals(fieldName)) {
            statement.execute(String.format(addPkSQL, tableName, fieldName));
        }
    }

}
