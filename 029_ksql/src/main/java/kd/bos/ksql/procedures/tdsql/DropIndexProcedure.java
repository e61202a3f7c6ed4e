/*
 * Drops an index only if the current schema lists it; the lookup matches idxName alone, then DROP
 * INDEX names both the index and the table.
 */
package kd.bos.ksql.procedures.tdsql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DropIndexProcedure {

    private static final String queryIndexSql = "SELECT 1 FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = SCHEMA () AND INDEX_NAME = '%s'";

    private static final String dropIndexSQL = "DROP INDEX %s ON %s";

    public static void call(Statement statement,
                            String idxName,
                            String tableName) throws SQLException {
        // The lookup filters on schema and index name only, with idxName passed unchanged.
        ResultSet resultSet = statement.executeQuery(String.format(queryIndexSql, idxName));
        if (resultSet.next()) {
            statement.execute(String.format(dropIndexSQL, idxName, tableName));
        }
    }

}
