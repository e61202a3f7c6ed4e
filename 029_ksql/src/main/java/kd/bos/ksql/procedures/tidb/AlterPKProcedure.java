/*
 * Replaces a table's primary key on TiDB: call looks up a PRIMARY KEY constraint by the
 * upper-cased table name, drops it if present, then adds one over fieldName. A failed drop is
 * logged and rethrown as a new SQLException whose message echoes the P_ALTERPK arguments. The DDL
 * uses the upper-cased table name, while fieldName passes unchanged.
 */
package kd.bos.ksql.procedures.tidb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.slf4j.helpers.MessageFormatter;

public class AlterPKProcedure {

    private static final Logger logger = Logger.getLogger(AlterPKProcedure.class);

    private static final String queryPKSQL = "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = SCHEMA () AND CONSTRAINT_TYPE = 'PRIMARY KEY' AND upper(TABLE_NAME) = '%s'";

    private static final String dropPkSQL = "ALTER TABLE %s DROP PRIMARY KEY";

    private static final String addPkSQL = "ALTER TABLE %s ADD PRIMARY KEY (%s)";

    public static void call(Statement statement,
                            String pkName,
                            String tableName,
                            String fieldName,
                            String isClustered) throws SQLException {
        // tableName is upper-cased for both the lookup and the DDL, so a null tableName fails here
        // before any change.
        ResultSet resultSet = statement.executeQuery(String.format(queryPKSQL, tableName.toUpperCase(Locale.ENGLISH)));
        if (resultSet.next()) {
            try {
                statement.execute(String.format(dropPkSQL, tableName.toUpperCase(Locale.ENGLISH)));
            } catch (SQLException e) {
                String messagePattern = "Unsupported Operation[DO_NOT_DROP_PRIMARY_KEY]: 当前版本TiDB不支持删除主键，建议人工迁移处理。Source sql is: EXEC P_ALTERPK '{}', '{}', '{}', {};";
                // pkName and isClustered appear only in this message, and isClustered fills an
                // unquoted slot.
                Object[] params = new Object[]{pkName, tableName, fieldName, isClustered};
                String message = MessageFormatter.arrayFormat(messagePattern, params).getMessage();
                AlterPKProcedure.logger.error(message);
                throw new SQLException(message);
            }
        }
        // A null, empty or literal NULL fieldName means no new key is added.
        if (null != fieldName && !"".equals(fieldName) && !"NULL".equals(fieldName)) {
            statement.execute(String.format(addPkSQL, tableName.toUpperCase(Locale.ENGLISH), fieldName));
        }
    }

}
