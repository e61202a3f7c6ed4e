/*
 * Describes and rebuilds table structure for one database dialect. The query methods read a
 * table's columns, primary key and indexes. The sql methods return DDL text for the caller to run,
 * while the add and drop methods run their statements against the database themselves.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.List;

public interface Imeta {
    List<Column> queryColumns(String table);

    void dropColumn(String table, String columnName);

    void addColumn(String table, Column column);

    String createTableSql(String whardveTable, List<Column> columns);

    String alterCommentSql(String tableName, Column column);

    PkInfo queryPkInfo(String likeTable);

    List<IndexInfo> queryIndexInfos(String likeTable);

    String createPkIndexSql(String table, PkInfo pkInfo);

    List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo);

    CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo);

    void dropIndex(String table, String index);

    void dropPkIndex(String table, String index);

    void addIndex(String table, IndexInfo index) throws SQLException;
}
