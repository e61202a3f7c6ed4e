/*
 * Reads MySQL's information_schema for the current schema to describe a table's columns, primary
 * key and indexes, and turns those descriptions back into DDL text. queryColumns fills Column
 * objects, and getColumnDesc renders them for CREATE TABLE, ADD COLUMN and MODIFY COLUMN.
 * queryIndexInfos groups statistics rows into IndexInfo objects that assembleCreateIndexSql
 * renders, and queryPkInfo and createPkIndexSql do the same for the primary key. Every statement
 * passes through NoShardingHint.genNoShardingSQL and KSQL.dialect, and each method that touches
 * the database opens and closes its own XDBExternal.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public final class MysqlMetaImpl extends MetaAbs {

    /**
     * Instance with no fields of its own, handed out by MetaFactory for mysql connections.
     */
    public static final MysqlMetaImpl instance = new MysqlMetaImpl();

    /** The columns of one table (the parameter) in schema(); kd.bos.db.meta reads the same. */
    public static final String COLUMNS_SQL = "select column_name,data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position,column_comment" +
            " from information_schema.columns where table_schema = schema() and (table_name=?)" +
            " order by ordinal_position";

    @Override
    public List<Column> queryColumns(String table) {
        String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(COLUMNS_SQL));
        List<Column> columnList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
            xdbe.query(sql, new Object[]{table}, rs -> {
                try {
                    while (rs.next()) {
                        Column column = new Column();
                        String column_name = rs.getString("column_name");
                        String data_type = rs.getString("data_type");
                        // character_maximum_length and the numeric columns are null for types they
                        // do not apply to, so they read as 0 here, and getColumnDesc later treats
                        // 0 as absent.
                        long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                        // Anything other than exactly YES counts as NOT NULL.
                        boolean nullable = "YES".equals(rs.getString("is_nullable"));
                        int column_id = rs.getInt("ordinal_position");
                        String column_comment = rs.getString("column_comment");
                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(data_type);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);

                        // The default is derived from the type and not read back, except for char:
                        // numeric types get 0, varchar gets ' ', and other types such as date get
                        // no default.
                        if ("bigint".equals(data_type) || "smallint".equals(data_type) || "int".equals(data_type) || "decimal".equals(data_type)) {
                            column.setDataDefault(0);
                        } else if ("varchar".equals(data_type)) {
                            column.setDataDefault(' ');
                        } else if ("char".equals(data_type)) {
                            // The default text is trimmed; a null default stays null.
                            String data_default = rs.getString("column_default") == null ? rs.getString("column_default") : rs.getString("column_default").trim();

                            // A blank default becomes the char ' ' and the text '0', quotes
                            // included, becomes the char '0'. Any other text is stored as read, so
                            // a default of '1' keeps its quotes.
                            column.setDataDefault(
                                    StringUtils.isEmpty(data_default) ? ' ' : ("'0'".equals(data_default) ? '0' : data_default)
                            );
                        }
                        column.setColumnComment(column_comment);
                        columnList.add(column);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }

            });
        }

        return columnList;
    }

    @Override
    public void addColumn(String table, Column column) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {
            StringBuilder addColumnSql = new StringBuilder(1024);
            // Example: alter table t add column fname varchar(50) NOT NULL DEFAULT ' '.
            addColumnSql.append("alter table ").append(table).append(" add column ").append(this.getColumnDesc(column));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Columns are written in list order separated by commas; an empty list yields CREATE TABLE
        // t().
        createTableSQL.append("CREATE TABLE ").append(table).append("(");

        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(this.getColumnDesc(column));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    @Override
    public String alterCommentSql(String tableName, Column column) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        // MODIFY COLUMN restates the whole definition from getColumnDesc, so type, size,
        // nullability and default are rewritten along with the comment.
        sql.append(tableName).append(" MODIFY COLUMN ");
        sql.append(this.getColumnDesc(column))
                .append(" ");
        return sql.toString();
    }

    private String getColumnDesc(Column column) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();

        // date and datetime are written bare. Every other type gets a size suffix from the first
        // nonzero of scale, precision and length.
        switch (dataType) {
            case "date":
                columnDesc.append("date");
                break;
            case "datetime":
                columnDesc.append("datetime");
                break;
            default:
                //data_type varchar(dataLength)
                columnDesc.append(dataType);
                //预先定义scale和precision用来获取数字类型。
                int dataScale = column.getDataScale();
                int dataPrecision = column.getDataPrecision();
                //data_type decimal(precision, scale) , 有scale的
                if (dataScale != 0) {
                    columnDesc.append("(").append(dataPrecision).append(",")
                            .append(dataScale).append(")");
                    //data_type varchar(precision)
                } else if (dataPrecision != 0) {
                    columnDesc.append("(").append(dataPrecision).append(")");
                } else if (dataLength != 0) {
                    columnDesc.append("(").append(dataLength).append(")");
                }
                break;

        }

        if (!column.isNullable()) {
            columnDesc.append(" NOT NULL");
        }

        // Defaults depend only on the type. Only a char column of length 1 uses the stored
        // dataDefault; a blank one is written as ' ', any other is appended without quotes.
        if ("bigint".equals(dataType) || "smallint".equals(dataType) || "int".equals(dataType)
                || "decimal".equals(dataType)) {
            columnDesc.append(" DEFAULT 0");
        } else if ("varchar".equals(dataType)) {
            columnDesc.append(" DEFAULT ' '");
        } else if ("char".equals(dataType) && dataLength == 1) {
            Object dataDefault = column.getDataDefault();
            if (dataDefault != null && String.valueOf(dataDefault).trim().isEmpty()) {
                columnDesc.append(" DEFAULT ' '");
            } else {
                columnDesc.append(" DEFAULT ").append(dataDefault);
            }
        }

        if (column.getColumnComment() != null) {
            // Single quotes inside the comment are doubled, so it's ok is written as 'it''s ok'.
            columnDesc.append(" COMMENT ").append("'").append(column.getColumnComment().replace("'", "''")).append("'");
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(String table) {
        // MySQL names the primary key constraint PRIMARY. Ordering by ordinal_position keeps the
        // key's column order.
        String sql = "select column_name from information_schema.key_column_usage where table_schema = schema() and constraint_name='PRIMARY' and table_name=? order by ordinal_position";

        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        PkInfo pkInfo = new PkInfo();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
            xdbe.query(sql, new Object[]{table}, rs -> {
                try {
                    while (rs.next()) {
                        // The name is set only when a row exists, so for a table without a primary
                        // key the returned PkInfo has no name set here and no columns.
                        pkInfo.setIndexName("PRIMARY");
                        String column_name = rs.getString("column_name");
                        pkInfo.addColumn(column_name, true);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }

            });
        }

        return pkInfo;
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        // Result for key (fid, fseq): ALTER TABLE t ADD   PRIMARY KEY(fid,fseq).
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD  ");
        createTablePK.append(" PRIMARY KEY(");
        // Key columns are written in list order. Every entry must be an IndexColumnString, or the
        // read throws ClassCastException.
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            IndexColumnString indexColumnString = pkInfo.getColumnNameList().get(i);
            String column = indexColumnString.getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }

    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo) {
        // Indexes are read from likeTable, but the statements target table and keep each index's
        // name.
        List<IndexInfo> indexInfoList = this.queryIndexInfos(likeTable);
        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<>(indexInfoList.size());
        for (IndexInfo indexInfo : indexInfoList) {
            String indexName = indexInfo.getIndexName();
            // The primary key also appears in statistics under the name PRIMARY; it is left to
            // createPkIndexSql.
            if ("PRIMARY".equalsIgnoreCase(indexName)) {
                continue;
            }
            CreateIndexSqlInfo createIndex = this.assembleCreateIndexSql(indexInfo, table);
            createIndexSqlInfos.add(createIndex);
        }
        return createIndexSqlInfos;
    }

    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        return this.assembleCreateIndexSql(indexInfo, table);
    }

    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String table) {
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();

        //create index
        createIndexSql.append("CREATE  ");
        // FULLTEXT takes precedence, so a fulltext index is never written as unique. Example:
        // unique index idx_ab on (fa, fb) gives CREATE  UNIQUE INDEX idx_ab ON t (fa,fb).
        if ("FULLTEXT".equalsIgnoreCase(indexInfo.getIndexType())) {
            createIndexSql.append("FULLTEXT ");
        } else {
            if (indexInfo.isUnique()) {
                createIndexSql.append("UNIQUE ");
            }
        }

        //index name
        createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");
        int n = indexInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            IndexColumnString indexColumnString = (IndexColumnString) indexInfo.getColumnNameList().get(i);
            String column = indexColumnString.getColumn();
            if (i > 0) {
                createIndexSql.append(",");
            }
            createIndexSql.append(column);
        }
        createIndexSql.append(")");
        CreateIndexSqlInfo createIndex = new CreateIndexSqlInfo();
        createIndex.setIndexName(indexName);
        createIndex.setCreateIndexSql(createIndexSql.toString());
        return createIndex;
    }

    @Override
    public List<IndexInfo> queryIndexInfos(String likeTable) {
        // Ordering by index_name then seq_in_index keeps each index's rows together and delivers
        // its columns in key order.
        String queryIndexSql = "select index_name,column_name,non_unique,index_type  from information_schema.statistics where table_schema = schema() and table_name = ? order by " +
                "index_name,seq_in_index";
        queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
        log.info(MessageFormat.format("AbstractTableManager MysqlMetaImpl queryIndexInfos queryIndexSql:{0},likeTable{1}", queryIndexSql, likeTable));
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        // temp maps each index name to its IndexInfo, so later rows of the same index add a column
        // instead of a new entry. indexInfoList keeps the order in which names first appear.
        Map<String, IndexInfo> temp = new HashMap<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            xdbe.query(queryIndexSql, new Object[]{likeTable}, rs -> {
                try {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        if (temp.get(indexName) == null) {
                            IndexInfo indexInfo = new IndexInfo();
                            indexInfoList.add(indexInfo);
                            indexInfo.setIndexName(indexName);
                            // Type and uniqueness come only from the first row of each index;
                            // non_unique 0 means unique.
                            int nonUnique = rs.getInt(3);
                            String indexType = rs.getString(4);
                            indexInfo.setIndexType(indexType);
                            if (0 == nonUnique) {
                                indexInfo.setUnique(true);
                            } else {
                                indexInfo.setUnique(false);
                            }
                            temp.put(indexName, indexInfo);
                        }
                        temp.get(indexName).addColumn(columnName, true);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }

        return indexInfoList;
    }

    @Override
    public void dropIndex(String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {
            // MySQL's form names the table after ON.
            String sql = "drop index " + index + " on  " + table;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }

    @Override
    public void dropPkIndex(String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
            // MySQL drops the primary key without naming it.
            String sql = "alter table " + table + " drop primary key ";
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }

    @Override
    public void addIndex(String table, IndexInfo index) throws SQLException {
        // Builds the same statement that createIndexSql(table, index) returns, then runs it at
        // once.
        CreateIndexSqlInfo createIndex = this.assembleCreateIndexSql(index, table);
        try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndex.getCreateIndexSql()));
            xdbe.execute(sql);
        }

    }
}
