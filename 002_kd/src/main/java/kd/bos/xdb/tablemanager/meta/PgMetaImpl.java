/*
 * Reads PostgreSQL table metadata (columns, primary key and indexes) from the catalog views and
 * builds DDL that recreates it under another table name. Every statement is wrapped by
 * NoShardingHint.genNoShardingSQL, passed through KSQL.dialect and run in its own XDBExternal
 * opened with requiresNew. Callbacks copy the result rows into Column, PkInfo and IndexInfo
 * objects. Index copying takes each name from queryIndexNameList, fetches its definition with
 * pg_get_indexdef, then swaps in an AliasManager alias and the target table. getColumnDesc
 * supplies the column fragment shared by createTableSql and addColumn.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * <pre>
 * PostgreSQL 元数据查询
 *
 * </pre>
 * 
 *
 */
public final class PgMetaImpl extends MetaAbs {

	/**
	 * Shared instance; the class keeps no per-call fields, so one object serves all callers.
	 */
	public static final PgMetaImpl instance = new PgMetaImpl();

	/**
	 * The columns of one table (the parameter) in the current schema; kd.bos.db.meta reads the same.
	 * typname from pg_type is the underlying type name, e.g. numeric or varchar, which is what
	 * getColumnDesc switches on.
	 */
	public static final String COLUMNS_SQL = " select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position "
			+ " ,col_description((table_schema||'.'||table_name)::regclass::oid, ordinal_position) as column_comment "
			+ " from information_schema.columns s,pg_attribute a, pg_class c, pg_type t "
			+ " where  table_schema = current_schema () and s.table_name = c.relname and s.ordinal_position = a.attnum "
			+ " and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name=? order by s.ordinal_position ";

    @Override
    @SuppressWarnings("null")
	public List<Column> queryColumns(String table) {
        // The same wrap-then-dialect step is applied to every statement in this class before it
        // runs.
        String querySql = KSQL.dialect(NoShardingHint.genNoShardingSQL(COLUMNS_SQL));
		final List<Column> columnList = new ArrayList<>(50);
		// requiresNew gives this lookup its own XDBExternal, and try-with-resources closes it even
		// when the callback throws.
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
			xdbe.query(querySql, new Object[] { table }, rs -> {
				try {
					while (rs.next()) {
						Column column = new Column();
						String column_name = rs.getString("column_name");
						String dataType = rs.getString("data_type");
						// A zero length, precision or scale later means no size to getColumnDesc,
						// so a text column gets no (n) suffix.
						long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
						int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
						int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
						// information_schema reports 'YES' or 'NO', and anything other than 'YES',
						// null included, counts as not nullable.
						boolean nullable = "YES".equals(rs.getString("is_nullable"));
						int column_id = rs.getInt("ordinal_position");
						String column_comment = rs.getString("column_comment");
						String column_default = rs.getString("column_default");
						column.setColumnId(column_id);
						column.setColumnName(column_name);
						column.setDataType(dataType);
						column.setDataDefault(column_default);
						column.setDataLength(data_length);
						column.setDataPrecision(data_precision);
	                    column.setDataScale(data_scale);
						column.setNullable(nullable);
						column.setColumnComment(column_comment);
						columnList.add(column);
					}
				} catch (SQLException e) {
					// The callback cannot throw the checked SQLException, so it is wrapped and
					// rethrown.
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		// Empty when the table has no columns in the current schema.
		return columnList;
	}


	@Override
    @SuppressWarnings("null")
    public void addColumn(final String table, final Column column) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {
            final StringBuilder addColumnSql = new StringBuilder(1024);
            // Passing true makes getColumnDesc cut a trailing cast from the default, which
            // create-table does not do.
            addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column,true));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }
	
	@Override
	public String createTableSql(final String table ,final List<Column> columnList) {
		// Only builds the text. For example, columns a numeric(10,2) nullable and b varchar(20)
		// not null give "CREATE TABLE t(a numeric(10,2) NULL,b varchar(20) NOT NULL)".
		final StringBuilder createTableSQL = new StringBuilder(1024);
		createTableSQL.append("CREATE TABLE ").append(table).append("(");
		int n = columnList.size();
		for (int i = 0; i < n; ++i) {
			Column column = columnList.get(i);
			if (i > 0) {
				createTableSQL.append(",");
			}
			createTableSQL.append(getColumnDesc(column, false));
		}
		createTableSQL.append(")");
		return createTableSQL.toString();
	}
	
	/**
	 * COMMENT ON COLUMN T_RUN_MAIN_PUB.S_LOKID IS 'lockid';
	 */
    @Override
    public String alterCommentSql(String table, final Column column) {
        // Only builds the text. A null comment becomes the word null through String.valueOf, and
        // O'Brien is written as 'O''Brien'.
        StringBuilder sql = new StringBuilder();
        sql.append("COMMENT ON COLUMN ");
        sql.append(table).append(".").append(column.getColumnName());
        sql.append("  IS '");
        // 单引号需转义
        sql.append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("'");
        return sql.toString();
    }

    /**
     * Builds "name type[(size)] NULL|NOT NULL [DEFAULT value]" from the Column fields, with the
     * default handled differently for add-column and create-table.
     */
    private String getColumnDesc(final Column column,boolean isAddColumn) {
        final StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        switch (dataType){
            // numeric uses precision and scale, never dataLength: precision 18 and scale 2 give
            // numeric(18,2), scale 0 and precision 10 give numeric(10), and both zero leave a bare
            // numeric.
            case "numeric" :
                if (dataScale!=0){
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                }else if (dataPrecision != 0){
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            default :
				// Other types use only the character length: varchar with length 100 gives
				// varchar(100), and int4 with length 0 gets no suffix.
				if (dataLength != 0) {
					columnDesc.append('(').append(dataLength).append(')');
				}
                break;
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        // An empty default string is treated as no default.
        if (column.getDataDefault() != null && column.getDataDefault().toString().length()>0) {
            columnDesc.append(" DEFAULT ");
            String dataDefault = String.valueOf(column.getDataDefault());
            if (isAddColumn) {
				// Adding a column drops everything from the last "::" cast, e.g. "' '::character
				// varying" becomes "' '". A cast followed by ")" sits inside a call and is kept, and
				// a default that starts with "::" is kept whole because seq must be above 0.
				int seq = dataDefault.lastIndexOf("::");
				// For "0::numeric", seq is 1 and indexOf(')') returns -1, so the result is "0".
				// For "nextval('s'::regclass)", a ')' follows the cast, seq becomes -1 and the
				// text is kept whole.
				seq = dataDefault.indexOf(')', seq) > seq ? -1 : seq;
				columnDesc.append(dataDefault, 0, seq > 0 ? seq : dataDefault.length());
			} else {
				// A blank or whitespace-only default becomes "' '", and any other default keeps
				// its cast text as read.
				columnDesc.append(dataDefault.trim().length() == 0 ? "' '" : dataDefault);
			}
        }
        return columnDesc.toString();
     }

	@Override
	public PkInfo queryPkInfo(final String table) {
	    // With no primary key the name is null and an empty PkInfo is returned, with a null index
	    // name and a null column list.
	    String pkName = queryPkName(table);
        final PkInfo pkInfo = new PkInfo();
		if (pkName != null) {
	        String sql = "select constraint_name,column_name from information_schema.key_column_usage "
	                + " where table_schema = current_schema () and constraint_name = ? ";
	        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
	        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
	            xdbe.query(sql, new Object[] { pkName }, rs -> {
					try {
						while (rs.next()) {
							String constraint_name = rs.getString("constraint_name");
							String column_name = rs.getString("column_name");
							// Every row carries the same constraint name, so setting it on each
							// row leaves that name. Each column is added as ascending.
							pkInfo.setIndexName(constraint_name);
							pkInfo.addColumn(column_name, true);
						}
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				});
	        }
        }
		return pkInfo;
	}
	
    
    private String queryPkName(final String table) {
        // contype 'p' selects primary key constraints, and only the first returned row is used.
        String queryPkNameSql = "select b.conname from pg_class a,pg_constraint b where a.oid=b.conrelid and a.relname =? and b.contype = 'p' ";
        queryPkNameSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryPkNameSql));
        // The lambda cannot assign a local variable, so the result passes through this holder.
        final AtomicReference<String> pkName =  new AtomicReference<>();
            try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkName")) {
                xdbe.query(queryPkNameSql, new Object[] { table }, rs -> {
					try {
						if (rs.next()) {
						    pkName.set(rs.getString(1));
						}
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				});
            }
        // Null when no primary key row was found.
        return pkName.get();
    }
    

    /*
    *  ALTER TABLE TEST ADD CONSTRAINT abc PRIMARY KEY(COL1,COL2)
    */ 
	@Override
	@SuppressWarnings("null")
	public String createPkIndexSql(final String table, final PkInfo pkInfo) {
		final StringBuilder createTablePK = new StringBuilder(256);
		createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
		final String indexName = pkInfo.getIndexName();
	    // The constraint is named with the alias AliasManager gives for this table and the source
	    // key name, giving "ALTER TABLE t ADD CONSTRAINT <alias> PRIMARY KEY(c1,c2)".
	    String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
		createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
		int n = pkInfo.getColumnNameList().size();
		for (int i = 0; i < n; ++i) {
		    String column = pkInfo.getColumnNameList().get(i).getColumn();
			if (i > 0) {
				createTablePK.append(",");
			}
			createTablePK.append(column);
		}
		createTablePK.append(")");
		return createTablePK.toString();
	}
	
	@Override
	public List<CreateIndexSqlInfo> createIndexSql(final String table ,final String likeTable
	        , final PkInfo pkInfo) {
	    // Indexes are read from likeTable, while the DDL targets table.
	    List<String> indexNameList = queryIndexNameList(likeTable);
	    
	    String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
		final List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("createIndexSql")) {
			for (String indexName : indexNameList) {
				// The primary key index is left out here because createPkIndexSql builds it as a
				// constraint. A null key name matches nothing, so then no index is skipped.
				if (indexName.equalsIgnoreCase(pkInfo.getIndexName())) { //跳过主键索引
					continue;
				}
				CreateIndexSqlInfo createIndexSqlInfo  = new CreateIndexSqlInfo();
				createIndexSqlInfo.setIndexName(indexName);
				// quoteReplacement stops a $ or \ in the index name from being read as a group
				// reference by replaceFirst.
				String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
				queryCreateSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryCreateSql));
				xdbe.query(queryCreateSql, null, rs -> {
					try {
						while (rs.next()) {
							String returnCreateSql = rs.getString(1);
							//为索引在自己的表中生成别名
							String assembleCreateIndexSql = assembleCreateIndexSql(returnCreateSql, table);
							createIndexSqlInfo.setCreateIndexSql(assembleCreateIndexSql);
						}
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				});
				// Added even when the definition query returns no row, in which case the create
				// SQL stays unset.
				createIndexSqlInfoList.add(createIndexSqlInfo);
			}
		}
		return createIndexSqlInfoList;
	}

	@Override
	public CreateIndexSqlInfo createIndexSql(final String table , final IndexInfo indexInfo) {
	    // Keeps the definition's prefix and USING clause but takes the columns and DESC flags from
	    // indexInfo. For example, "CREATE UNIQUE INDEX idx_a ON public.t1 USING btree (c1, c2
	    // DESC)" with target t2 gives "CREATE UNIQUE  INDEX <alias> ON t2 USING btree (c1,c2
	    // DESC)". The name is used as found, without the unquoting that assembleCreateIndexSql
	    // applies.
	    String oriCreateSql = indexInfo.getCreateIndexSql();
	    StringBuilder sb = new StringBuilder(oriCreateSql.length());
        int indexKeywordPos = oriCreateSql.indexOf("INDEX"); //首次出现
        int onKeywordPos = oriCreateSql.indexOf("ON"); // 首次出现
        int usingKeywordPos = oriCreateSql.indexOf("USING");
        int openParenPos = oriCreateSql.indexOf("(");
	    // The +6 skips "INDEX" and the space after it.
	    String oriIndexName = oriCreateSql.substring(indexKeywordPos+6, onKeywordPos).trim();
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
        sb.append(oriCreateSql, 0, indexKeywordPos).append(" INDEX ").append(shardingIndexName);
        sb.append(" ON ").append(table).append(' ');
        sb.append(oriCreateSql, usingKeywordPos, openParenPos+1);
       
     // 收集全部的索引字段
        List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
        int i = 0;
        for (IndexColumnString columnString: columnStringList) {
            sb.append(columnString.getColumn());
            if (!columnString.isAsc()) { //默认升序
                sb.append(" DESC");
            }
            // A comma goes between columns but not after the last one.
            if (i < columnStringList.size() - 1) {
                sb.append(",");
            }
          i++;
        }
        sb.append(")");
        CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
        createIndexSqlInfo.setIndexName(shardingIndexName);
		createIndexSqlInfo.setCreateIndexSql(sb.toString());
		return createIndexSqlInfo;
	}
	
   /*
    * CREATE INDEX abc ON TEST USING btree (COL6)
    */
    private String assembleCreateIndexSql(String returnCreateSql, String shardingTableName) {
        StringBuilder sb = new StringBuilder(returnCreateSql.length());
        int indexKeywordPos = returnCreateSql.indexOf("INDEX"); //首次出现
        int onKeywordPos = returnCreateSql.indexOf("ON"); // 首次出现
        int usingKeywordPos = returnCreateSql.indexOf("USING");

        String oriIndexName = SQLUtil.unWrapSQLTableName(returnCreateSql.substring(indexKeywordPos+6, onKeywordPos).trim());
        String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, oriIndexName);
        sb.append(returnCreateSql, 0, indexKeywordPos).append(" INDEX ").append(shardingIndexName);
        sb.append(" ON ").append(shardingTableName).append(' ');
        sb.append(returnCreateSql.substring(usingKeywordPos));
        return sb.toString();
    }
    
    @Override
    public List<IndexInfo> queryIndexInfos(String likeTable) {
        // Unlike the copy path, this keeps every index, the primary key index included.
        List<String> indexNameList = queryIndexNameList(likeTable);
        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            for (String indexName : indexNameList) {
                IndexInfo indexInfo = new IndexInfo();
                // Added before its definition is read, so a name whose query returns no row still
                // appears with only its name set.
                indexInfoList.add(indexInfo);
                indexInfo.setIndexName(indexName);
                // 获得建索引SQL
                String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
                queryCreateSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryCreateSql));
                xdbe.query(queryCreateSql, null, rs -> {
					try {
						while (rs.next()) {
							String returnCreateSql = rs.getString(1);
							indexInfo.setCreateIndexSql(returnCreateSql);
							int indexKeywordPos = returnCreateSql.indexOf("INDEX"); // 首次出现
							// Skipping the six letters of CREATE leaves "UNIQUE" before INDEX for
							// unique indexes and an empty string otherwise.
							String uniqueStr = returnCreateSql.substring(6, indexKeywordPos).trim();
							if (uniqueStr.equals("UNIQUE")) {
								indexInfo.setUnique(true);
							}

							// The columns are the text between the first '(' and the first ')'.
							// For example, "btree (c1, c2 DESC)" yields c1 ascending and c2
							// descending, because any entry with more than one word is marked
							// descending.
							int openParenPos = returnCreateSql.indexOf('('); // 首次出现
							int closeParenPos = returnCreateSql.indexOf(')');
							String columnList = returnCreateSql.substring(openParenPos + 1, closeParenPos);
							String columnArray[] = columnList.split(",");
							for (String columnDesc : columnArray) {
								String[] column = columnDesc.trim().split(" ");
								// 判断是否是降序,默认是升序
								IndexColumnString columnString = column.length > 1 ? new IndexColumnString(column[0], false) : new IndexColumnString(column[0], true);
								indexInfo.addIndexColumn(columnString);
							}
						}
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				});
            }
        }
        return indexInfoList;
    }

    /**
     * Lists the names of all indexes on a table matched by relname, and only the first column is
     * read.
     */
    private List<String> queryIndexNameList(String likeTable) {
		String queryIndexNameSql = "select i.relname,ix.indisunique,ix.indisprimary,ix.indkey "
                + "from pg_class i, pg_index ix,pg_class t where i.relkind = 'i' and i.oid = ix.indexrelid "
                + " and t.oid = ix.indrelid and t.relname = ? ";
		queryIndexNameSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexNameSql));
		final List<String> indexNames = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexNameList")) {
			xdbe.query(queryIndexNameSql, new Object[] { likeTable }, rs -> {
				try {
					while (rs.next()) {
						String indexName = rs.getString(1); // 索引名称
						indexNames.add(indexName);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
        return indexNames;
    }
    
    @Override
    public void dropIndex(String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {
            // The index is dropped by its name alone.
            String sql = "drop index " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }
    
    @Override
    public void dropPkIndex(String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
            // The primary key is a constraint, so it is removed through ALTER TABLE DROP
            // CONSTRAINT, which also removes its index.
            String sql = "alter table " + table + " drop constraint " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }
    
    @Override
    public void addIndex(String table, IndexInfo index) throws SQLException {
        // The stored definition is renamed for the target table in the same way as in
        // createIndexSql before it runs.
        String createIndexSql = assembleCreateIndexSql(index.getCreateIndexSql(), table);
        try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
            xdbe.execute(sql);
        }
    }
}
