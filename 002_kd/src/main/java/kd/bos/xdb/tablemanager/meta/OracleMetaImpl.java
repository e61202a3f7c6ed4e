/*
 * Reads and changes Oracle table metadata for the current schema (columns, primary keys, indexes)
 * by querying the USER_ dictionary views and by building DDL text. Each method that runs SQL
 * itself opens its own XDBExternal with requiresNew, closes it through try-with-resources, and
 * sends statements through NoShardingHint.genNoShardingSQL and then KSQL.dialect; the
 * create/alter-text methods only return strings. Index DDL comes from DBMS_METADATA.GET_DDL and is
 * rewritten by string slicing: text up to the first closing parenthesis is kept, and the index and
 * table names are swapped. IndexInfo text built by queryIndexInfos is what addIndex later rewrites
 * and runs.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.AliasManager;

public final class OracleMetaImpl extends MetaAbs {

	/**
	 * Shared instance; besides the SQL constant the class holds no state, so one object serves all
	 * callers.
	 */
	public static final OracleMetaImpl instance = new OracleMetaImpl();

	/** The columns of one table (the parameter) of the current user; kd.bos.db.meta reads the same. */
	public static final String COLUMNS_SQL = " select c.column_name,c.data_type,c.char_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments "
			+ " from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name "
			+ " where c.table_name= ? order by c.column_id ";

	@Override
	public List<Column> queryColumns(String table) {
		// Stays empty when no row matches; table_name is compared exactly and Oracle keeps
		// unquoted names in upper case, so the caller's casing decides whether anything is found.
		List<Column> columnList = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
			xdbe.query(KSQL.dialect(NoShardingHint.genNoShardingSQL(COLUMNS_SQL)), new Object[] { table }, rs -> {
				try {
					while (rs.next()) {
						Column column = new Column();
						String column_name = rs.getString("column_name");
						String data_type = rs.getString("data_type");
						String data_default = rs.getString("data_default");
						// These three are read as strings so that NULLs (for example precision of
						// a VARCHAR2) reach the parse helpers rather than getInt.
						long data_length = parseLongNullAsZero(rs.getString("char_length"));
						int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
						int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
						// The dictionary holds 'Y' or 'N'; any other value, NULL included, is
						// taken as NOT NULL.
						boolean nullable = "Y".equals(rs.getString("nullable"));
						int column_id = rs.getInt("column_id");
						String comments = rs.getString("comments");
						column.setColumnId(column_id);
						column.setColumnName(column_name);
						column.setDataType(data_type);
						column.setDataLength(data_length);
						column.setDataPrecision(data_precision);
						column.setDataScale(data_scale);
						column.setNullable(nullable);
						column.setDataDefault(data_default);
						column.setColumnComment(comments);
						columnList.add(column);
					}
				} catch (SQLException e) {
					// The callback cannot throw a checked SQLException, so it is wrapped before
					// leaving the lambda.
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
			// isAddColumn is true, so NOT NULL is written without ENABLE, e.g. "alter table T add
			// FNAME VARCHAR2(50) DEFAULT ' ' NOT NULL ".
			addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
			String sql = addColumnSql.toString();
			sql=KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
			xdbe.execute(sql);
		}
	}

	@Override
	public String createTableSql(String table, List<Column> columnList) {
		// Only column definitions are emitted, with no key or index clauses; e.g. a NOT NULL
		// NUMBER precision 19 and a nullable DATE give "CREATE TABLE T(A NUMBER(19) DEFAULT 0 NOT
		// NULL  ENABLE ,B DATE)".
		StringBuilder createTableSQL = new StringBuilder(1024);
		createTableSQL.append("CREATE TABLE ").append(table).append("(");
		int n = columnList.size();
		for (int i = 0; i < n; i++) {
			Column column = columnList.get(i);
			if (i > 0) {
				createTableSQL.append(",");
			}
			createTableSQL.append(getColumnDesc(column, false));
		}
		createTableSQL.append(")");
		return createTableSQL.toString();
	}

	@Override
	public String alterCommentSql(String table,Column column) {
		// Produces "COMMENT ON COLUMN T.C  IS 'text'"; a comment such as O'Neil becomes 'O''Neil'.
		StringBuilder sql = new StringBuilder();
		sql.append("COMMENT ON COLUMN ");
		sql.append(table).append(".").append(column.getColumnName());
		sql.append("  IS '");
		// escape single quotes inside the comment literal
		String comment = column.getColumnComment();
		sql.append(comment == null ? null : comment.replace("'", "''")).append("'");
		return sql.toString();
	}

	/**
	 * Builds "name TYPE[(size)] [DEFAULT x] [NOT NULL [ENABLE]]". Size is chosen in order: nonzero
	 * scale gives (precision,scale), else nonzero precision gives (precision), else nonzero length
	 * gives (length); NUMBER 23/10 gives NUMBER(23,10), VARCHAR2 length 50 gives VARCHAR2(50),
	 * DATE never gets a size.
	 */
	private String getColumnDesc(Column column, boolean isAddColumn) {
		StringBuilder columnDesc = new StringBuilder(1024);
		columnDesc.append(column.getColumnName()).append(" ");
		String dataType = column.getDataType();
		long dataLength = column.getDataLength();
		switch (dataType) {
		case "DATE":
			columnDesc.append("DATE");
			break;
		default:
			columnDesc.append(dataType);
			int dataScale = column.getDataScale();
			int dataPrecision = column.getDataPrecision();
			// Each break leaves the switch, so only the first matching size form is written.
			if (dataScale != 0) {
				columnDesc.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
				break;
			}
			if (dataPrecision != 0) {
				columnDesc.append("(").append(dataPrecision).append(")");
				break;
			}
			if (dataLength != 0)
				columnDesc.append("(").append(dataLength).append(")");
		}
		Object dataDefault = column.getDataDefault();
		// An explicit default is appended as raw text, so it must already be valid SQL (quoted
		// where needed); for character types an all-blank default is replaced by ' ', e.g. "   "
		// becomes DEFAULT ' '.
		if (dataDefault != null && dataDefault.toString().length() > 0) {
			columnDesc.append(" DEFAULT ");
			if ("CHAR".equals(dataType) || "NCHAR".equals(dataType) || "VARCHAR2".equals(dataType)
					|| "NVARCHAR2".equals(dataType)) {
				columnDesc.append((dataDefault.toString().trim().length() == 0) ? "' '" : dataDefault);
			} else {
				columnDesc.append(dataDefault);
			}
		} else if ("NUMBER".equals(dataType) || ("DECIMAL").equals(dataType)) {
			columnDesc.append(" DEFAULT 0");
		} else if ("VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType)) {
			columnDesc.append(" DEFAULT ' '");
		} else if (("CHAR".equals(dataType) && dataLength == 1) || ("NCHAR".equals(dataType) && dataLength == 1)) {
			columnDesc.append(" DEFAULT '0'");
		}
		// ENABLE is added only for CREATE TABLE text; ALTER TABLE ADD gets plain NOT NULL.
		if (!column.isNullable()) {
			columnDesc.append(" NOT NULL ");
			if (!isAddColumn) {
				columnDesc.append(" ENABLE ");
			}
		}
		return columnDesc.toString();
	}

	@Override
	public PkInfo queryPkInfo(String table) {
		// Rows come in key position order so columns are added in key order; every row sets the
		// same constraint name, and with no primary key the loop never runs and the PkInfo is
		// returned as newly constructed.
		String sql = "select cu.constraint_name,cu.column_name from user_cons_columns cu,user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = ? order by cu.position";
		sql=KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		PkInfo pkInfo = new PkInfo();
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
			xdbe.query(sql, new Object[] { table }, rs -> {
				try {
					while (rs.next()) {
						String constraint_name = rs.getString("constraint_name");
						String column_name = rs.getString("column_name");
						pkInfo.setIndexName(constraint_name);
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
		createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
		String indexName = pkInfo.getIndexName();
		// The constraint is named by the alias AliasManager gives for this table and the original
		// name, e.g. "ALTER TABLE T ADD CONSTRAINT <alias> PRIMARY KEY(FID,FSEQ)".
		String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
		createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
		int n = pkInfo.getColumnNameList().size();
		for (int i = 0; i < n; i++) {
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
	public List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo) {
		// Reads index DDL of likeTable and rewrites each statement to target table.
		String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
		queryIndexSql=KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
		List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("createIndexSql")) {
			xdbe.query(queryIndexSql, new Object[] { likeTable }, rs -> {
				try {
					while (rs.next()) {
						CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
						String createIndexSQL = rs.getString(1);
						if (createIndexSQL.indexOf("$$\" ON \"") != -1) { // Oracle自动生成的索引
							continue;
						}
						// GET_DDL text such as CREATE UNIQUE INDEX "S"."IDX_A" ON "S"."T_A"
						// ("FID", "FNAME" DESC) PCTFREE 10 ... is cut after DESC), dropping
						// storage clauses; p1+6 skips "INDEX " and the text up to " ON " is the
						// qualified name, whose last dot-separated part goes to
						// unWrapSQLTableName.
						String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
						StringBuilder sb = new StringBuilder(buf.length());
						int p1 = buf.indexOf("INDEX");
						int p2 = buf.indexOf(" ON ");
						String indexNameStr = buf.substring(p1 + 6, p2);
						String[] indexNameArr = indexNameStr.split("\\.");
						String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
						// The primary key's index is left out of the result; createPkIndexSql
						// produces the key's DDL.
						if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName())) {
							continue;
						}
						// Result for target T_B: CREATE UNIQUE INDEX <alias> ON T_B ("FID",
						// "FNAME" DESC), keeping the prefix and the original column list.
						sb.append(buf, 0, p1 + 6);
						String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
						sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
						sb.append(buf.substring(buf.indexOf('(')));

						// Stores the original index name, while the overload below stores the
						// alias.
						createIndexSqlInfo.setIndexName(oriIndexName);
						createIndexSqlInfo.setCreateIndexSql(sb.toString());
						createIndexSqlInfoList.add(createIndexSqlInfo);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		return createIndexSqlInfoList;
	}

	@Override
	public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
		String oriCreateSql = indexInfo.getCreateIndexSql();
		// Only the prefix and name come from the stored SQL; the column list is rebuilt from
		// indexInfo, e.g. FID ascending and FDATE descending give ("FID","FDATE" DESC).
		String buf = oriCreateSql.substring(0, oriCreateSql.indexOf(")") + 1);
		StringBuilder sb = new StringBuilder(buf.length());
		int p1 = buf.indexOf("INDEX");
		int p2 = buf.indexOf(" ON ");
		String indexNameStr = buf.substring(p1 + 6, p2);
		String[] indexNameArr = indexNameStr.split("\\.");
		String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
		sb.append(buf, 0, p1 + 6);
		String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
		sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
		sb.append('(');
		List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
		int i = 0;
		for (IndexColumnString columnString : columnStringList) {
			sb.append("\"").append(columnString.getColumn()).append("\"");
			if (!columnString.isAsc()) {
				sb.append(" DESC");
			}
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

	@Override
	public List<IndexInfo> queryIndexInfos(String likeTable) {
		// Parses each index's GET_DDL into an IndexInfo with name, uniqueness, columns and
		// truncated create text.
		String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
		queryIndexSql=KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
		List<IndexInfo> indexInfoList = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
			xdbe.query(queryIndexSql, new Object[] { likeTable }, rs -> {
				try {
					while (rs.next()) {
						IndexInfo indexInfo = new IndexInfo();
						String returnCreateSQL = rs.getString(1);
						// Skipped rows add no entry to the result list.
						if (returnCreateSQL.indexOf("$$\" ON \"") != -1) { // Oracle自动生成的索引
							continue;
						}
						// The object is added before parsing and filled in place.
						indexInfoList.add(indexInfo);
						// 取出unique和索引名
						int p1 = returnCreateSQL.indexOf(")");
						String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);
						// The stored text keeps the original qualified names; addIndex replaces
						// them.
						indexInfo.setCreateIndexSql(createIndexSQL);
						int p2 = createIndexSQL.indexOf("INDEX");
						// Six is the length of "CREATE"; the trimmed text between it and INDEX
						// must be exactly UNIQUE to set unique, other words leave it false.
						String uniqueStr = createIndexSQL.substring(6, p2).trim();
						if (uniqueStr.equals("UNIQUE")) {
							indexInfo.setUnique(true);
						}
						int p3 = createIndexSQL.indexOf(" ON ");
						String indexNameStr = createIndexSQL.substring(p2 + 6, p3);
						String[] indexNameArr = indexNameStr.split("\\.");
						String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
						indexInfo.setIndexName(oriIndexName);
						// 取出索引字段
						int p4 = createIndexSQL.indexOf('(');
						// Text between the first '(' and first ')' with quotes removed is split on
						// commas; an entry with a second word, like "FNAME DESC", is descending,
						// otherwise ascending.
						String columnList = createIndexSQL.substring(p4 + 1, p1);
						String[] columnArray = columnList.replace("\"", "").split(",");
						for (String columnDesc : columnArray) {
							String[] column = columnDesc.trim().trim().split(" ");
							IndexColumnString columnString = column.length > 1
									? new IndexColumnString(column[0], false)
									: new IndexColumnString(column[0], true);
							indexInfo.addIndexColumn(columnString);
						}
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
			// Dropped by name only; the table argument is not part of the statement.
			String sql = "drop index " + index;
			sql=KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
			xdbe.execute(sql);
		}
	}

	@Override
	public void dropPkIndex(String table, String index) {
		try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
			// The primary key is removed through its constraint, which also drops its index.
			String sql = "alter table " + table + " drop constraint " + index;
			sql=KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
			xdbe.execute(sql);
		}
	}

	@Override
	public void addIndex(String table, IndexInfo index) throws SQLException {
		// Expects text shaped like queryIndexInfos output: the prefix through "INDEX " is kept,
		// the name is index.getIndexName() as-is with no alias, then " ON " plus table and
		// everything from the first '('.
		String createIndexSql = index.getCreateIndexSql();
		StringBuilder sb = new StringBuilder(createIndexSql.length());
		int p1 = createIndexSql.indexOf("INDEX");
		sb.append(createIndexSql, 0, p1 + 6);
		sb.append(index.getIndexName()).append(" ON ").append(table).append(' ');
		sb.append(createIndexSql.substring(createIndexSql.indexOf('(')));
		try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
			String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sb.toString()));
			xdbe.execute(sql);
		}
	}
}
