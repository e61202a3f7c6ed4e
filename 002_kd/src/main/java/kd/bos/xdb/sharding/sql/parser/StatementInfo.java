/*
 * Classifies one parsed statement for sharding and picks the handler class for it. The constructor
 * first gathers the table sources, join sources and EXISTS expressions by visitor passes over the
 * tree, then fixes the statement type. Building an instance therefore throws
 * UnsupportedStatementException for any statement kind not listed in init. shardingSQL then builds
 * a handler of the matching type from this object.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTruncateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.ddl.AlterTableShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.CommentShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.CreateIndexShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.CreateTableShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.DropIndexShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.DropTableShardingSQL;
import kd.bos.xdb.sharding.sql.dml.DeleteShardingSQL;
import kd.bos.xdb.sharding.sql.dml.ExecShardingSQL;
import kd.bos.xdb.sharding.sql.dml.IfExistsShardingSQL;
import kd.bos.xdb.sharding.sql.dml.InsertShardingSQL;
import kd.bos.xdb.sharding.sql.dml.SelectShardingSQL;
import kd.bos.xdb.sharding.sql.dml.TruncateTableShardingSQL;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.visitor.MySqlExistsVisitor;
import kd.bos.xdb.sharding.sql.visitor.MySqlJoinTableVisitor;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

public class StatementInfo {
	/**
	 * Used here in error messages and toString, and returned by getSQLInfo.
	 */
	private final SQLInfo sqlInfo;
	private final SQLStatement stmt;
	/**
	 * These lists are filled by refreshTableInfo. The getters return the lists themselves, not
	 * copies, so changes made by callers show up here.
	 */
	private List<TableInfo> tableInfos = new ArrayList<>();
	private List<SQLJoinTableSource> joinTableInfos = new ArrayList<>();
	private List<SQLExistsExpr> existsExprs = new ArrayList<>();
	/**
	 * Set once by init and never null after construction, because init throws for unknown kinds.
	 */
	private StatementType statementType;

	public StatementInfo(SQLInfo sqlInfo, SQLStatement stmt) {
		this.sqlInfo = sqlInfo;
		this.stmt  = stmt;

		// The table scan runs before classification, so an unsupported statement is still visited
		// before init rejects it.
		refreshTableInfo();

		init();
	}

	/**
	 * Only tableInfos is reset here. The join and EXISTS lists keep their earlier entries, and the
	 * new ones are appended.
	 */
	public void refreshTableInfo() {
		tableInfos.clear();
		TableVisitor tableVisitor = TableVisitor.create();
		stmt.accept(tableVisitor);

		int pos = 0;
		for (SQLExprTableSource exp : tableVisitor.getTableSources()) {
			// Table-valued UDT parameter functions are calls, not named tables, so they get no
			// TableInfo. The test compares the upper-cased printed call, so udt_inttable(?) also
			// matches, but the same call with other arguments does not.
			if (exp.getExpr() instanceof SQLMethodInvokeExpr
					&& ("UDT_INTTABLE(?)".equals(exp.getExpr().toString().toUpperCase())
							|| "UDT_VARCHARTABLE(?)".equals(exp.getExpr().toString().toUpperCase())
					|| "UDT_NVARCHARTABLE(?)".equals(exp.getExpr().toString().toUpperCase()))) {
				continue;
			}
			// pos counts only the kept sources, so positions stay contiguous. For example, with
			// sources t1, UDT_INTTABLE(?), t2 in visit order, t1 gets 0 and t2 gets 1.
			tableInfos.add(new TableInfo(exp, pos++));
		}

		MySqlJoinTableVisitor joinTableVisitor = new MySqlJoinTableVisitor();
		stmt.accept(joinTableVisitor);
		joinTableInfos.addAll(joinTableVisitor.getJoinTableSources());

		MySqlExistsVisitor existsVisitor = new MySqlExistsVisitor();
		stmt.accept(existsVisitor);
		existsExprs.addAll(existsVisitor.getExistList());
	}

	private void init() {
		// Comment statements count as DDL through isDDL, so they are matched in this branch.
		if (isDDL()) {
			if (stmt instanceof SQLDropTableStatement) {
				this.statementType = StatementType.drop_table;
			} else if (stmt instanceof SQLCreateTableStatement) {
				this.statementType = StatementType.create_table;
			} else if (stmt instanceof SQLAlterTableStatement) {
				this.statementType = StatementType.alter_table;
			} else if (stmt instanceof SQLCreateIndexStatement) {
				this.statementType = StatementType.create_index;
			} else if (stmt instanceof SQLDropIndexStatement) {
				this.statementType = StatementType.drop_index;
			} else if (stmt instanceof SQLCommentStatement) {
				this.statementType = StatementType.comment;
			} else {
				// Any other DDL kind is rejected, and the message carries the SQL.
				throw new UnsupportedStatementException(BosRes.get("bos-xdb", "StatementInfo_0", "语句不支持分片功能:{0}", new Object[]{sqlInfo}));
			}
		} else {
			if (stmt instanceof SQLSelectStatement) {
				this.statementType = StatementType.select;
			} else if (stmt instanceof SQLUpdateStatement) {
				this.statementType = StatementType.update;
			} else if (stmt instanceof SQLDeleteStatement) {
				this.statementType = StatementType.delete;
			} else if (stmt instanceof SQLInsertStatement) {
				this.statementType = StatementType.insert;
			} else if (stmt instanceof KSQLIfExistsStatement) {
				this.statementType = StatementType.if_exists;
			} else if (stmt instanceof SQLEXECStatement) {
				this.statementType = StatementType.exec;
			} else if (stmt instanceof SQLTruncateStatement) {
				this.statementType = StatementType.truncate;
			} else {
				throw new UnsupportedStatementException(BosRes.get("bos-xdb", "StatementInfo_0", "语句不支持分片功能:{0}", new Object[]{sqlInfo}));
			}
		}
	}

	/**
	 * Each call builds a new handler bound to this object.
	 */
	public ShardingSQL shardingSQL() {
		switch(statementType) {
		case select:
			return new SelectShardingSQL(this);
		case insert:
			return new InsertShardingSQL(this);
		case update:
			return new UpdateShardingSQL(this);
		case delete:
			return new DeleteShardingSQL(this);
		case create_table:
			return new CreateTableShardingSQL(this);
		case alter_table:
			return new AlterTableShardingSQL(this);
		case drop_table:
			return new DropTableShardingSQL(this);
		case create_index:
			return new CreateIndexShardingSQL(this);
		case drop_index:
			return new DropIndexShardingSQL(this);
		case if_exists:
			return new IfExistsShardingSQL(this);
		case exec:
			return new ExecShardingSQL(this);
		case truncate:
			return new TruncateTableShardingSQL(this);
		case comment:
			return new CommentShardingSQL(this);
		default:
			throw new UnsupportedStatementException(BosRes.get("bos-xdb", "StatementInfo_0", "语句不支持分片功能:{0}", new Object[]{sqlInfo}));
		}
	}

	public SQLStatement getSQLStatement() {
		return stmt;
	}
	
	public boolean isDDL() {
		return stmt instanceof SQLDDLStatement
				|| stmt instanceof SQLCommentStatement;
	}
	
	public boolean isCreate() {
		return stmt instanceof SQLCreateStatement;
	}
	
	public boolean isDelete() {
		return stmt instanceof SQLDeleteStatement;
	}

	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}
	
	public List<SQLJoinTableSource> getJoinTableInfos() {
		return joinTableInfos;
	}
	
	public List<SQLExistsExpr> getExistsExprs() {
		return existsExprs;
	}

	public SQLInfo getSQLInfo() {
		return sqlInfo;
	}
	
	public StatementType getStatementType() {
		return statementType;
	}

	@Override
	public String toString() {
		return sqlInfo.toString();
	}
}
