/*
 * Turns parsed KSQL statement and expression trees into SQL text for a dialect that uses VARCHAR2
 * and NUMBER column types, ROWNUM row limits, (+) outer-join markers, DECODE, NVL, sequences and
 * PL/SQL-style blocks with cursors and loops. Every format method appends to the inherited buffer
 * and recurses through formatExpr, formatStmt and formatSelectBase, so the output order follows
 * the call order. format(Collection) is the entry point; it clears the shared context map and
 * wraps several statements in BEGIN ... END. The context map carries per-call flags such as the
 * identity-sequence marker and the upper-casing switch that formatChar reads, and formaterContext
 * carries the ESCAPE flag between formatBinaryOpExpr calls. Several methods rewrite the input tree
 * while formatting it (select aliases, aggregate arguments, the SUBSTRING start, update
 * subqueries, IF EXISTS select lists), so a tree is left changed afterwards.
 */
package kd.bos.ksql.formater;
import java.util.Collection;
import java.util.Iterator;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;
import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import java.util.Locale;
import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHint;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import java.util.Map;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlIdentityExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.exception.NotSupportedException;

/**
 * This formater writes DDL with VARCHAR2, NUMBER and TABLESPACE, runs procedures with CALL, and
 * wraps statement lists in BEGIN ... END. DMHints supplies the delete hints.
 *
 * 将SQL中使用的函数转换成达梦格式，使用此类。<br>
 * 如果要相对部分函数的格式，建议继承该类，覆盖特定函数的format方法即可。
 *
 *
 * DM SQL formatter: translates expressions, identifiers, literals and the
 * INSERT and DROP TABLE statements into DM-compatible SQL text.
 */
public class DMSQLFormaterOld extends SQLFormater {
	/**
	 * Sets the inherited name-length limits to 30 characters for indexes, tables, constraints and
	 * columns, the column-count limit to 1000 and the row-size limit to -1, after the base
	 * constructor has taken the builder.
	 */
	public DMSQLFormaterOld(StringBuilder sb) {
		super(sb);
		max_length_of_index_name = 30;
		max_length_of_table_name = 30;
		max_length_of_constraint_name = 30;
		max_length_of_column_name = 30;

		max_length_of_column_count = 1000;
		max_length_of_row_size = -1;
	}

	/**
	 * Delegates to the builder constructor with null, so the same limits are set; whatever the
	 * base constructor does with a null builder decides where output goes.
	 */
	public DMSQLFormaterOld() {
		this(null);
	}

	/**
	 * Returns the DMHints singleton on every call; delete, select, insert and update formatting
	 * all render their hint lists through it.
	 */
	public DMHints getHints() {
		return DMHints.getInstance();
	}

	@Override
	protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
		// Writes a national-character literal as N'text' with the stored text placed between the
		// quotes unchanged, e.g. text abc gives N'abc'.
		buffer.append("N");
		buffer.append("'");
		buffer.append(expr.text);
		buffer.append("'");
	}

	@Override
	protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
		// Procedure calls become CALL name (arg, arg); with an empty parameter list only "CALL
		// name" is written, with no parentheses.
		buffer.append("CALL ");
		buffer.append(stmt.processName);

		if (stmt.paramList.size() != 0) {
			buffer.append(" (");
			// flag is false only before the first argument, so ", " goes between arguments and
			// never in front of the first one.
			boolean flag = false;
			for (Iterator iter = stmt.paramList.iterator(); iter.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}

				SqlExpr expr = (SqlExpr) iter.next();
				formatExpr(expr);

				flag = true;
			}

			buffer.append(')');
		}
	}

	@Override
	public String format(Collection stmtList) throws FormaterException {
		Iterator iterator = stmtList.iterator();

		// Clears per-call state such as the "Identity" marker that formatIdentityExpr checks, so
		// one formatting call does not see flags left by an earlier one.
		context.clear();

		boolean appendOpenFlag = false;

		// More than one statement is wrapped in BEGIN ... END so the list runs as one block; a
		// single statement is written bare.
		if (stmtList.size() > 1) {
			appendOpenFlag = true;
			buffer.append("BEGIN\n");
		}

		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				// Adds the separator only when the previous statement did not already end with ';'
				// (block and IF output end with "end;" or "END;"), avoiding ";;".
				if (buffer.charAt(buffer.length() - 1) != ';') {
					buffer.append(";");
				}
				buffer.append("\n");
			}

			SqlStmt stmt = (SqlStmt) iterator.next();
			// Inside a BEGIN block a bare SELECT cannot return rows, so it is opened into a cursor
			// bound to a "?" parameter.
			if (appendOpenFlag && (stmt instanceof SqlSelectStmt)) {
				buffer.append("OPEN ? FOR ");
			}
			formatStmt(stmt);

			flag = true;
		}

		// Closes the block, again adding ';' only if missing; two plain statements give
		// "BEGIN\nS1;\nS2;\nEND;".
		if (stmtList.size() > 1) {
			if (buffer.charAt(buffer.length() - 1) != ';') {
				buffer.append(";\nEND;");
			} else {
				buffer.append("\nEND;");
			}
		}

		// Returns the whole buffer; it is not reset here, so text already in the builder before
		// the call is part of the result.
		return buffer.toString();
	}

	@Override
	protected void formatHintForDelete(SqlDeleteStmt stmt) throws FormaterException {
		// Delete hints are rendered by DMHints and appended where the base delete writer calls
		// this hook.
		buffer.append(getHints().formatHints(stmt.delete.getHints(), stmt.delete));
	}

	@Override
	protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
		// The statement's fields are not read; the listing always comes from USER_TABLES sorted by
		// name.
		String sql = "SELECT TABLE_NAME FROM USER_TABLES ORDER BY TABLE_NAME";
		buffer.append(sql);
	}

	@Override
	protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
		// Lists column metadata from USER_TAB_COLUMNS, renaming DATA_LENGTH to DEFAULT_LENGTH for
		// callers.
		String sql = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH AS DEFAULT_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, TABLE_NAME FROM USER_TAB_COLUMNS ";
		// A null or empty table name lists columns of every table; otherwise single quotes are
		// doubled so the name stays one literal, e.g. O'K becomes 'O''K'.
		if ((stmt.tableName != null) && (stmt.tableName.length() != 0)) {
			sql = sql + "WHERE TABLE_NAME = '" + stmt.tableName.replace("'", "''") + "' ";
		}
		// Results are ordered by the column's position in the table.
		sql = sql + " ORDER BY COLUMN_ID";
		buffer.append(sql);
	}

	/**
	 * Formats an ALTER TABLE with a single item in stmt.item, choosing the clause by the item's
	 * class; it is used when stmt.items holds at most one entry.
	 */
	protected void formatAlterTableStmtOld(SqlAlterTableStmt stmt) throws FormaterException {
		buffer.append("ALTER TABLE ");
		buffer.append(stmt.tableName);

		if ((stmt.item instanceof SqlAlterTableAddItem)) {
			SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
			// Column definitions are comma-separated after one ADD keyword, e.g. " ADD c1 NUMBER
			// (10), c2 VARCHAR2 (20)".
			buffer.append(" ADD ");

			Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
				formatColumnDef(columnDef);

				flag = true;
			}

			// Each table constraint is written by formatTableConstraint, which starts with
			// "CONSTRAINT name" or a leading space and the key kind.
			iterator = addColumnDefItem.constraintItemList.iterator();
			flag = false;
			while (iterator.hasNext()) {
				SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
				formatTableConstraint(constraint);
			}
		} else if ((stmt.item instanceof SqlAlterTableDropItem)) {
			SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
			// Column names are written after a single "COLUMN " keyword, so columns a and b give "
			// DROP COLUMN a, b".
			buffer.append(" DROP ");

			Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				} else {
					buffer.append("COLUMN ");
				}
				String columnDef = (String) iterator.next();
				buffer.append(columnDef);

				flag = true;
			}

			// Constraint names follow the same pattern with a single "CONSTRAINT " keyword before
			// the first one.
			iterator = dropColumnDefItem.constraintItemList.iterator();
			flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				} else {
					buffer.append("CONSTRAINT ");
				}
				String columnDef = (String) iterator.next();
				buffer.append(columnDef);

				flag = true;
			}
		} else if ((stmt.item instanceof SqlAlterTableAlterColumnItem)) {
			SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
			// Changing a column rewrites its full definition after MODIFY, using the same type
			// mapping as CREATE TABLE.
			buffer.append(" MODIFY ");
			formatColumnDef(alterColumnDefItem.columnDef);
		} else if ((stmt.item instanceof SqlAlterTableAddDefaultItem)) {
			SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
			// Adding a default is written as "MODIFY col DEFAULT expr", with the value formatted
			// as an ordinary expression.
			buffer.append(" MODIFY ");
			buffer.append(addDefaultItem.columnName);

			buffer.append(" DEFAULT ");
			formatExpr(addDefaultItem.value);
		} else if ((stmt.item instanceof SqlAlterTableDropDefaultItem)) {
			SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
			// Dropping a default sets it to null, e.g. "ALTER TABLE T MODIFY c DEFAULT null".
			buffer.append(" MODIFY ");
			buffer.append(dropDefaultItem.columnName);

			buffer.append(" DEFAULT ");
			buffer.append("null");
		} else {
			// Any other item class is rejected, so new item kinds need a branch here and in
			// formatAlterTableStmt.
			throw new FormaterException("not support statement:" + stmt);
		}
	}

	@Override
	protected void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
		// A missing list or one with zero or one entry goes through the single-item writer that
		// reads stmt.item.
		if ((stmt.items == null) || (stmt.items.size() <= 1)) {
			formatAlterTableStmtOld(stmt);
			return;
		}
		// several items are passed together as one quoted argument of xalter_table
		Iterator itemsIterator = stmt.items.iterator();
		// flag marks whether an item has been written; the first item writes the call prefix
		// straight into buffer, while item texts gather in sb.
		boolean flag = false;
		StringBuilder sb = new StringBuilder();
		while (itemsIterator.hasNext()) {
			if (!flag) {
				buffer.append("call xalter_table('").append(stmt.tableName).append("', '(");
			} else {
				// Later items are separated by "), (" so each item ends up in its own parentheses
				// inside the quoted argument.
				sb.append("), (");
			}
			Object obj = itemsIterator.next();
			if ((obj instanceof SqlAlterTableAddItem)) {
				SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) obj;
				// Same clause text as the single-item path, but gathered in sb so it can be quoted
				// as a whole.
				sb.append(" ADD ");

				Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
				boolean addItemFlag = false;
				while (iterator.hasNext()) {
					if (addItemFlag) {
						sb.append(", ");
					}
					SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
					// formatColumnDef writes into buffer, so buffer is swapped for a scratch
					// builder, its text taken with single quotes doubled so literals survive
					// inside the quoted argument, and the real buffer restored; e.g. DEFAULT 'x'
					// becomes DEFAULT ''x''.
					StringBuilder oldBuffer = buffer;
					buffer = new StringBuilder();
					formatColumnDef(columnDef);
					sb.append(buffer.toString().replaceAll("'", "''"));
					buffer = oldBuffer;
					addItemFlag = true;
				}
				iterator = addColumnDefItem.constraintItemList.iterator();
				addItemFlag = false;
				while (iterator.hasNext()) {
					SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
					// Constraints use the same scratch-buffer swap and quote doubling as column
					// definitions.
					StringBuilder oldBuffer = buffer;
					buffer = new StringBuilder();
					formatTableConstraint(constraint);
					sb.append(buffer.toString().replaceAll("'", "''"));
					buffer = oldBuffer;
				}
			} else if ((obj instanceof SqlAlterTableDropItem)) {
				SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) obj;
				sb.append(" DROP ");

				Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
				boolean dropItemFlag = false;
				while (iterator.hasNext()) {
					if (dropItemFlag) {
						sb.append(", ");
					} else {
						// Dropped columns are parenthesised here, e.g. " DROP (a, b)", unlike the
						// single-item form "DROP COLUMN a, b".
						sb.append("(");
					}
					String columnDef = (String) iterator.next();
					sb.append(columnDef);
					dropItemFlag = true;
				}
				if (dropItemFlag) {
					sb.append(")");
				}
				iterator = dropColumnDefItem.constraintItemList.iterator();
				dropItemFlag = false;
				while (iterator.hasNext()) {
					if (dropItemFlag) {
						sb.append(", ");
					} else {
						// Constraint names follow "CONSTRAINT " directly, even after a column list
						// written just before.
						sb.append("CONSTRAINT ");
					}
					String columnDef = (String) iterator.next();
					sb.append(columnDef);
					dropItemFlag = true;
				}
			} else if ((obj instanceof SqlAlterTableAlterColumnItem)) {
				SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) obj;
				sb.append(" MODIFY ");
				// Scratch-buffer swap so the modified column definition can be quote-escaped
				// before it joins sb.
				StringBuilder oldBuffer = buffer;
				buffer = new StringBuilder();
				formatColumnDef(alterColumnDefItem.columnDef);
				sb.append(buffer.toString().replaceAll("'", "''"));
				buffer = oldBuffer;
			} else if ((obj instanceof SqlAlterTableAddDefaultItem)) {
				SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) obj;
				sb.append(" MODIFY ");
				sb.append(addDefaultItem.columnName);

				sb.append(" DEFAULT ");
				// The default value expression is rendered in a scratch buffer so any string
				// literal it contains has its quotes doubled.
				StringBuilder oldBuffer = buffer;
				buffer = new StringBuilder();
				formatExpr(addDefaultItem.value);
				sb.append(buffer.toString().replaceAll("'", "''"));
				buffer = oldBuffer;
			} else if ((obj instanceof SqlAlterTableDropDefaultItem)) {
				SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) obj;
				sb.append(" MODIFY ");
				sb.append(dropDefaultItem.columnName);

				sb.append(" DEFAULT ");
				sb.append("null");
			} else {
				// Unknown item classes abort the whole statement; the call prefix is already in
				// buffer at that point.
				throw new FormaterException("not support statement:" + stmt);
			}

			flag = true;
		}
		if (flag) {
			// Two items give text such as "call xalter_table('T', '( ADD c1 NUMBER (10)), ( DROP
			// (c2))')".
			buffer.append(sb);
			buffer.append(")'");
		}
		buffer.append(")");
	}

	@Override
	protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
		// Validation runs before anything is appended, so a statement the check rejects adds
		// nothing from this method.
		validateCreateTableStmt(stmt);
		buffer.append("CREATE");
		// Table names starting with "GZT" become global temporary tables; other names give a plain
		// CREATE TABLE.
		if (stmt.name.startsWith("GZT")) {
			buffer.append(" GLOBAL TEMPORARY");
		}
		buffer.append(" TABLE");

		buffer.append(" ").append(stmt.name);
		buffer.append(" (");
		boolean flag = false;
		// Columns are comma-separated inside the parentheses; constraints follow, each with its
		// own leading ", ".
		for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}
			SqlColumnDef column = (SqlColumnDef) iterator.next();
			formatColumnDef(column);

			flag = true;
		}

		formatTableConstraintList(stmt.constraintList);
		buffer.append(")");
		String ts = null;
		// Tables that UUTN.isTempTable accepts use the options' temporary tablespace when one is
		// set; otherwise, or when that is null, the statement's own tablespace is used.
		if ((UUTN.isTempTable(stmt.name)) && (options != null))
			ts = options.getTempTableSpace();
		if (ts == null) {
			ts = stmt.tableSpace;
		}

		// A null or empty tablespace writes nothing, leaving the database default.
		formatTableSpace(ts);
	}

	/**
	 * Writes one table constraint; the name is checked against the length limit first and is
	 * optional, so an unnamed key starts with " PRIMARY KEY".
	 */
	protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
		validConstraintName(constraint.name);

		if ((constraint.name != null) && (constraint.name.length() != 0)) {
			buffer.append("CONSTRAINT ");
			buffer.append(constraint.name);
		}

		if ((constraint instanceof SqlTablePrimaryKey)) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			buffer.append(" PRIMARY KEY (");
			boolean flag = false;
			for (Iterator iterator = primaryKey.columnList.iterator(); iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				buffer.append(columnName);

				flag = true;
			}

			buffer.append(")");
		} else if ((constraint instanceof SqlTableUnique)) {
			SqlTableUnique unique = (SqlTableUnique) constraint;

			// The clustered flag only changes the keyword; the column list is written the same
			// way.
			if (unique.clustered) {
				buffer.append(" UNIQUE CLUSTERED (");
			} else {
				buffer.append(" UNIQUE (");
			}

			boolean flag = false;
			for (Iterator iterator = unique.columnList.iterator(); iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				buffer.append(columnName);

				flag = true;
			}

			buffer.append(")");
		} else if ((constraint instanceof SqlTableForeignKey)) {
			// Foreign keys write both column lists in stored order, e.g. " FOREIGN KEY (a)
			// REFERENCES P (id)".
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;

			buffer.append(" FOREIGN KEY (");
			boolean flag = false;
			for (Iterator iterator = foreignKey.columnList.iterator(); iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				buffer.append(columnName);

				flag = true;
			}
			buffer.append(")");
			buffer.append(" REFERENCES ");
			buffer.append(foreignKey.refTableName);

			buffer.append(" (");
			flag = false;
			for (Iterator iterator = foreignKey.refColumnList.iterator(); iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String refColumnName = (String) iterator.next();
				buffer.append(refColumnName);

				flag = true;
			}
			buffer.append(")");
		} else if ((constraint instanceof SqlTableCheck)) {
			SqlTableCheck check = (SqlTableCheck) constraint;
			buffer.append(" CHECK (");
			// The check expression is formatted with appendBrace false so the outermost operator
			// is not wrapped in an extra pair of parentheses.
			formatExpr(check.expr, false);
			buffer.append(")");
		} else {
			// Unknown constraint classes abort formatting.
			throw new FormaterException("not support constraint:" + constraint);
		}
	}

	/**
	 * Each constraint gets a leading ", ", so this only fits after at least one column has been
	 * written, as in CREATE TABLE.
	 */
	protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
		for (Iterator iterator = constraintList.iterator(); iterator.hasNext();) {
			SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();

			buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	/**
	 * Appends " TABLESPACE name" only for a non-empty name.
	 */
	protected final void formatTableSpace(String tableSpace) {
		if ((tableSpace != null) && (tableSpace.length() > 0))
			buffer.append(" TABLESPACE ").append(tableSpace);
	}

	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		// A unique index writes CREATE UNIQUE INDEX whether or not it is clustered; a
		// clustered-only index and a plain one both write CREATE INDEX.
		if (stmt.isUnique) {
			buffer.append("CREATE UNIQUE INDEX ");
		} else if (stmt.isCluster) {
			buffer.append("CREATE INDEX ");
		}
		if ((!stmt.isCluster) && (!stmt.isUnique)) {
			buffer.append("CREATE INDEX ");
		}
		buffer.append(stmt.indexName);
		buffer.append(" ON ");
		buffer.append(stmt.tableName);
		buffer.append(" (");

		boolean flag = false;
		for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}
			SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
			// chineseOrderByMode -1 means a plain column; modes 2, 3 and 4 wrap the column as
			// NLSSORT("col",'NLS_SORT=...') with SCHINESE_PINYIN_M, SCHINESE_STROKE_M or
			// SCHINESE_RADICAL_M. Here the column is written inside double quotes, unlike the
			// ORDER BY form in formatSelect.
			if (orderByIterm.chineseOrderByMode != -1) {
				buffer.append("NLSSORT(\"");
				formatExpr(orderByIterm.expr);
				buffer.append("\",'NLS_SORT=");
				if (orderByIterm.chineseOrderByMode == 2)
					buffer.append("SCHINESE_PINYIN_M')");
				else if (orderByIterm.chineseOrderByMode == 3)
					buffer.append("SCHINESE_STROKE_M')");
				else if (orderByIterm.chineseOrderByMode == 4)
					buffer.append("SCHINESE_RADICAL_M')");
			} else {
				formatExpr(orderByIterm.expr);
			}

			// Mode 0 writes nothing, leaving ascending order; any other mode writes DESC.
			if (orderByIterm.mode == 0) {
				DisCardUtil.discard();
			} else {
				buffer.append(" DESC");
			}

			flag = true;
		}

		buffer.append(")");

		// Indexes on tables that UUTN.isTempTable accepts go to the configured temporary
		// tablespace; other indexes get no TABLESPACE clause.
		if ((UUTN.isTempTable(stmt.tableName)) && (options != null)) {
			String ts = options.getTempTableSpace();
			if ((ts != null) && (ts.length() > 0))
				buffer.append(" TABLESPACE ").append(ts);
		}
	}

	@Override
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		// Writes "name TYPE [DEFAULT ...] [NULL|NOT NULL] [CONSTRAINT n] [PRIMARY KEY] [UNIQUE]
		// [CHECK (...)]"; types are matched ignoring case and mapped to the target names.
		buffer.append(column.name);
		buffer.append(" ");

		if (column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if ((column.dataType.equalsIgnoreCase("VARCHAR")) || (column.dataType.equalsIgnoreCase("VARCHAR2"))) {
			buffer.append("VARCHAR2 (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			// National character lengths are doubled, e.g. NVARCHAR length 50 becomes NVARCHAR2
			// (100); NCHAR is doubled the same way.
			buffer.append("NCHAR (");
			buffer.append(column.length * 2);
			buffer.append(")");
		} else if ((column.dataType.equalsIgnoreCase("NVARCHAR")) || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
			buffer.append("NVARCHAR2 (");
			buffer.append(column.length * 2);
			buffer.append(")");
		} else if ((column.dataType.equalsIgnoreCase("NUMBER")) || (column.dataType.equalsIgnoreCase("DECIMAL"))) {
			// A negative precision gives bare NUMBER; otherwise precision and scale are both
			// written, e.g. DECIMAL(18,2) becomes NUMBER (18, 2).
			if (column.precision >= 0) {
				buffer.append("NUMBER (");
				buffer.append(column.precision);
				buffer.append(", ");
				buffer.append(column.scale);
				buffer.append(")");
			} else {
				buffer.append("NUMBER");
			}
		} else if ((column.dataType.equalsIgnoreCase("INT")) || (column.dataType.equalsIgnoreCase("INTEGER"))) {
			// INT and INTEGER become NUMBER (10); SMALLINT maps to the same NUMBER (10).
			buffer.append("NUMBER (10)");
		} else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
			buffer.append("NUMBER (10)");
		} else if ((column.dataType.equalsIgnoreCase("DATETIME")) || (column.dataType.equalsIgnoreCase("DATE"))) {
			// DATE and DATETIME both become TIMESTAMP, so a date column also stores a time part.
			buffer.append("TIMESTAMP");
		} else if (column.dataType.equalsIgnoreCase("LONG")) {
			buffer.append("LONG");
		} else if ((column.dataType.equalsIgnoreCase("RAW")) || (column.dataType.equalsIgnoreCase("BINARY"))) {
			buffer.append("RAW (");
			buffer.append(column.length);
			buffer.append(")");
		} else if ((column.dataType.equalsIgnoreCase("LONG RAW")) || (column.dataType.equalsIgnoreCase("VARBINARY"))) {
			buffer.append("LONG RAW");
		} else if (column.dataType.equalsIgnoreCase("ROWID")) {
			buffer.append("ROWID");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("BLOB");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("CLOB");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("NCLOB");
		} else if (column.dataType.equalsIgnoreCase("BFILE")) {
			buffer.append("BFILE");
		} else if (column.dataType.equalsIgnoreCase("UROWID")) {
			buffer.append("UROWID");
		} else if (column.dataType.equalsIgnoreCase("FLOAT")) {
			// A FLOAT length of 0 writes plain FLOAT; any other length is written in parentheses.
			if (column.length != 0) {
				buffer.append("FLOAT (");
				buffer.append(column.length);
				buffer.append(")");
			} else {
				buffer.append("FLOAT");
			}
		} else if (column.dataType.equalsIgnoreCase("INT")) {
			if (!column.autoIncrement) {
				throw new FormaterException("not support datatype, column name is '" + column.name
						+ "' datatype is '" + column.dataType + "'");
			}
			buffer.append("INT");
			context.put("Identity", column.name);
		} else {
			// Any type name not matched above aborts with the column name and type in the message.
			throw new FormaterException("not support datatype, column name is '" + column.name
					+ "' datatype is '" + column.dataType + "'");
		}

		// The default goes right after the type, formatted as an expression, e.g. " DEFAULT 0".
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		// allowNull TRUE writes NULL except on primary-key columns, FALSE writes NOT NULL, and
		// null writes nothing, leaving the database default.
		if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
			if (!column.isPrimaryKey)
				buffer.append(" NULL");
		} else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
			buffer.append(" NOT NULL");
		} else {
			DisCardUtil.discard();
		}

		// A named column constraint is length-checked and written before PRIMARY KEY or UNIQUE so
		// the name applies to that clause.
		if ((column.containtName != null) && (column.containtName.length() != 0)) {
			validConstraintName(column.containtName);

			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}

		if (column.isPrimaryKey) {
			buffer.append(" PRIMARY KEY");
		}

		if (column.isUnique) {
			buffer.append(" UNIQUE");
		}

		// The check expression is formatted with the default brace handling inside the
		// parentheses.
		if (column.checkExpr != null) {
			buffer.append(" CHECK (");
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}
    protected void formateQueryHints(SqlSelect select) throws FormaterException {
        // Uses the formatHints overload that writes straight into buffer, so the hints land right
        // after the SELECT keyword.
        getHints().formatHints(select.getHints(), select, buffer);
    }

    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT ... INTO becomes "CREATE TABLE new AS SELECT ...", creating the target table from
        // the query.
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }

        // A row limit with ORDER BY needs the sort done before ROWNUM is applied, so the query is
        // wrapped as SELECT * FROM (...) and the limit is added after ORDER BY; without ORDER BY
        // the limit goes into WHERE.
        if ((select.limit != null) && (select.orderBy.size() != 0)) {
            buffer.append("SELECT * FROM (SELECT ");
        } else {
            buffer.append("SELECT ");
        }

        formateQueryHints(select);

        // Only distinct value 1 is supported; 0 writes nothing and any other value throws.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct != 0) {
            throw new FormaterException("distinct option not support.");
        } else {
            DisCardUtil.discard();
        }

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();
            // For identifiers naming a KSQL metadata pseudo-column (the Token constants) with no
            // alias, the token value becomes the alias, so the result column keeps the KSQL name
            // after the identifier is replaced by a catalog column below. This changes item.alias
            // in the tree.
            if ((item.expr instanceof SqlIdentifierExpr)) {
                if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_NAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value))
                    && (item.alias == null))
                    item.alias = Token.TABNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_TABNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_LENGTH.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_TYPE.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_NULLABLE.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_DEFAULT.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value))
                    && (item.alias == null))
                    item.alias = Token.INDNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_CONS_NAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_CONS_TABNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_CONS_TYPE.value;
            } else if ((item.expr instanceof SqlAggregateExpr)) {
                // Identifier arguments of aggregates are renamed in place to catalog column names,
                // e.g. COUNT of the KSQL_COL_NAME token becomes COUNT(COLUMN_NAME); the tree keeps
                // the new names afterwards.
                List TparamList = ((SqlAggregateExpr) item.expr).paramList;
                Iterator paramListItor = TparamList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr param = (SqlExpr) paramListItor.next();
                    if ((param instanceof SqlIdentifierExpr)) {
                        if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "COLUMN_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "INDEX_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "CONSTRAINT_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            ((SqlIdentifierExpr) param).value = "CONSTRAINT_TYPE";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_DEFAULT";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            ((SqlIdentifierExpr) param).value = "NULLABLE";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_LENGTH";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_TYPE";
                        }
                    }
                }
            }
            // With an alias, metadata pseudo-columns are written as their catalog columns and the
            // alias follows upper-cased, e.g. the KSQL_COL_NAME token becomes "COLUMN_NAME" plus
            // the token value upper-cased. Other expressions use the one-argument formatExpr.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                if ((item.expr instanceof SqlIdentifierExpr)) {
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_LENGTH";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_TYPE";
                        formatExpr(tableNameExpr);
                    } else
                        formatExpr(item.expr);
                } else {
                    formatExpr(item.expr);
                }
                buffer.append(" ");
                buffer.append(item.alias.toUpperCase());
            } else if ((item.expr instanceof SqlIdentifierExpr)) {
                if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                    columnNameExpr.value = "COLUMN_NAME";
                    formatExpr(columnNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "TABLE_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "TABLE_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "INDEX_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "CONSTRAINT_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "TABLE_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "CONSTRAINT_TYPE";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "DATA_DEFAULT";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "NULLABLE";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "DATA_LENGTH";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "DATA_TYPE";
                    formatExpr(tableNameExpr, false);
                } else {
                    formatExpr(item.expr, false);
                }
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        // A query without a table source selects FROM DUAL so the statement is still complete.
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM DUAL");
        }

        // This collects the upper-cased alias, or the name when there is no alias, of every plain
        // table. Subquery aliases are added upper-cased. The list is passed to the outer-join
        // condition writer.
        List tableSourceList = new ArrayList();

        // The list is built in the same left-to-right order formatTableSource writes the tables,
        // so list positions match FROM positions.
        computeTableSourceList(select.tableSource, tableSourceList);

        boolean whereFlag = false;
        // whereFlag records whether WHERE has been written, so the row limit and join conditions
        // that follow start with AND instead.
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
            whereFlag = true;
        }

        // The limit without ORDER BY becomes a ROWNUM condition, e.g. a limit of 10 with condition
        // a = 1 gives " WHERE a = 1 AND ROWNUM <= 10". A percent limit throws, after the count has
        // been written.
        if ((select.limit != null) && (select.orderBy.size() == 0)) {
            if (!whereFlag)
                buffer.append(" WHERE ROWNUM <= ");
            else {
                buffer.append(" AND ROWNUM <= ");
            }

            buffer.append(select.limit.rowCount);

            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }

            whereFlag = true;
        }

        // Joins are written as a comma list in FROM, so their ON conditions are moved into WHERE
        // here, after the query's own condition and row limit.
        if ((select.tableSource instanceof SqlJoinedTableSource))
            appendJoinedCondition(tableSourceList, (SqlJoinedTableSource) select.tableSource, whereFlag);

        // START WITH is optional, but CONNECT BY is required once a hierarchical clause exists; a
        // missing condition throws.
        if (select.hierarchicalQueryClause != null) {
            if (select.hierarchicalQueryClause.startWithCondition != null) {
                buffer.append(" START WITH ");
                formatExpr(select.hierarchicalQueryClause.startWithCondition);
            }

            if (select.hierarchicalQueryClause.connectByCondition == null) {
                throw new FormaterException("connectByCondition is null");
            }

            buffer.append(" CONNECT BY ");
            formatExpr(select.hierarchicalQueryClause.connectByCondition);
        }

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            // With rollup, the whole grouping list is wrapped as ROLLUP(a, b).
            if (select.hasWithRollUp) {
                buffer.append("ROLLUP(");
            }
            flag = false;
            iterator = select.groupBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) iterator.next();

                formatExpr(expr);

                flag = true;
            }

            if (select.hasWithRollUp) {
                buffer.append(")");
            }
        }

        if (select.having != null) {
            buffer.append(" HAVING ");
            formatExpr(select.having);
        }

        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            flag = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                // Ordering items use NLSSORT(col,'NLS_SORT=...') for modes 2, 3 and 4 like the
                // index writer, but without double quotes around the column.
                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

                if (orderByIterm.chineseOrderByMode != -1) {
                    buffer.append("NLSSORT(");
                    formatExpr(orderByIterm.expr);
                    buffer.append(",'NLS_SORT=");
                    if (orderByIterm.chineseOrderByMode == 2) {
                        buffer.append("SCHINESE_PINYIN_M')");
                    } else if (orderByIterm.chineseOrderByMode == 3) {
                        buffer.append("SCHINESE_STROKE_M')");
                    } else if (orderByIterm.chineseOrderByMode == 4) {
                        buffer.append("SCHINESE_RADICAL_M')");
                    }
                } else {
                    formatExpr(orderByIterm.expr);
                }

                // Mode 0 writes ASC explicitly here; any other mode writes DESC.
                if (orderByIterm.mode == 0)
                    buffer.append(" ASC");
                else {
                    buffer.append(" DESC");
                }
                flag = true;
            }

            // Closes the wrapper opened at the start, e.g. "SELECT * FROM (SELECT ... ORDER BY x
            // ASC) WHERE ROWNUM <= 5"; a percent limit throws after the text is written.
            if (select.limit != null) {
                buffer.append(") WHERE ROWNUM <= ");
                buffer.append(select.limit.rowCount);

                if (select.limit.type == SqlSelectLimit.Percent)
                    throw new FormaterException("Not support");
            }
        }

        // A single-table query with the locking hint holdlock (any case) ends with FOR UPDATE;
        // joined or subquery sources are never locked this way.
        if (((select.tableSource instanceof SqlTableSource))
            && (((SqlTableSource) select.tableSource).lockingHint != null)
            && (((SqlTableSource) select.tableSource).lockingHint.length() > 0)
            && ("holdlock".equalsIgnoreCase(((SqlTableSource) select.tableSource).lockingHint)))
            buffer.append(" FOR UPDATE");
    }

    /**
     * Collects the upper-cased alias, or the name when there is no alias, of each plain table,
     * walking joins depth-first left then right; a subquery contributes its alias, or null when it
     * has none. A null source adds nothing.
     */
    private void computeTableSourceList(SqlTableSourceBase tableSource, List tableSourceList) {
        if (tableSource == null) {
            return;
        }
        if ((tableSource instanceof SqlTableSource)) {
            SqlTableSource tabSource = (SqlTableSource) tableSource;
            if ((tabSource.alias != null) && (tabSource.alias.length() != 0)) {
                tableSourceList.add(tabSource.alias.toUpperCase());
            } else
                tableSourceList.add(tabSource.name.toUpperCase());
        } else if ((tableSource instanceof SqlJoinedTableSource)) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            computeTableSourceList(joinedTable.left, tableSourceList);
            computeTableSourceList(joinedTable.right, tableSourceList);
        } else if ((tableSource instanceof SqlSubQueryTableSource)) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            tableSourceList.add(subQueryTableSource.alias == null ? null : subQueryTableSource.alias.toUpperCase());
        }
    }

    /**
     * Writes the ON conditions of a join tree in post-order, nested joins first, using WHERE for
     * the first condition and AND after it. It returns true after every join, so the caller and
     * outer joins use AND from then on.
     */
    private boolean appendJoinedCondition(List tableSourceList, SqlJoinedTableSource tableSource, boolean whereFlag)
        throws FormaterException {
        if ((tableSource.left instanceof SqlJoinedTableSource)) {
            whereFlag = appendJoinedCondition(tableSourceList, (SqlJoinedTableSource) tableSource.left, whereFlag);
        }

        if ((tableSource.right instanceof SqlJoinedTableSource)) {
            whereFlag = appendJoinedCondition(tableSourceList, (SqlJoinedTableSource) tableSource.right, whereFlag);
        }

        if ((!whereFlag) && (tableSource.condition != null))
            buffer.append(" WHERE ");
        else if (tableSource.condition != null) {
            buffer.append(" AND ");
        }

        // Inner and comma joins copy their condition unchanged; a join with no condition writes
        // nothing.
        if ((tableSource.joinType == SqlJoinedTableSource.InnerJoin) || (tableSource.joinType == SqlJoinedTableSource.CommaJoin)) {
            if (tableSource.condition != null)
                formatExpr(tableSource.condition);
        } else if (tableSource.joinType == SqlJoinedTableSource.RightOuterJoin) {
            // Right outer joins put (+) on the left operand, left and full outer joins on the
            // right; a full outer join is written the same way as a left join.
            appendOuterJoinCondition(tableSourceList, tableSource.condition, false);
        } else if (tableSource.joinType == SqlJoinedTableSource.LeftOuterJoin) {
            appendOuterJoinCondition(tableSourceList, tableSource.condition, true);
        } else if (tableSource.joinType == SqlJoinedTableSource.FullOuterJoin) {
            appendOuterJoinCondition(tableSourceList, tableSource.condition, true);
        } else {
            // Other join kinds abort formatting.
            throw new FormaterException("not support tableSource:" + tableSource);
        }

        whereFlag = true;
        return whereFlag;
    }

    /**
     * 以 (+) 语法输出外连接条件,必要时将两边表达式交换,主表放到左侧.
     */
    private void appendOuterJoinCondition(List tableSourceList, SqlExpr conditionExpr, boolean leftJoin) throws FormaterException {
        // Only equality and AND trees of equalities are supported as outer-join conditions; other
        // binary operators throw, and a non-binary condition is written as it is.
        if (conditionExpr instanceof SqlBinaryOpExpr) {
            SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) conditionExpr;
            if (binaryOpExpr.operator == SqlBinaryOpExpr.Equality) {
                // Each side is reduced to its leading qualifier, e.g. b.id gives b, and that name
                // is looked up upper-cased in tableSourceList; a name not in the list gets index
                // -1, which counts as earlier than every listed table.
                SqlExpr leftRootExpr = getRootExpr(binaryOpExpr.left);
                SqlExpr rightRootExpr = getRootExpr(binaryOpExpr.right);

                if (!(leftRootExpr instanceof SqlIdentifierExpr)) {
                    throw new FormaterException("not support join condition.");
                }

                String leftTabName = ((SqlIdentifierExpr) leftRootExpr).value;
                leftTabName = leftTabName.toUpperCase();
                if (!(rightRootExpr instanceof SqlIdentifierExpr)) {
                    throw new FormaterException("not support join condition.");
                }

                String rightTabName = ((SqlIdentifierExpr) rightRootExpr).value;
                rightTabName = rightTabName.toUpperCase();
                int leftIndex = tableSourceList.indexOf(leftTabName);
                int rightIndex = tableSourceList.indexOf(rightTabName);
                // The side whose table comes later in FROM is moved to the right. For FROM A LEFT
                // JOIN B ON B.id = A.id with list [A, B], left index 1 > right index 0, so the
                // output is "A.id = B.id (+)".
                if (leftIndex > rightIndex) {
                    binaryOpExpr = new SqlBinaryOpExpr(binaryOpExpr.right, binaryOpExpr.operator, binaryOpExpr.left);
                }

                // The swapped node is a new object; the join's own condition in the tree is not
                // changed.
                if (leftJoin) {
                    formatExpr(binaryOpExpr);
                    buffer.append(" (+)");
                } else {
                    formatExpr(binaryOpExpr.left);
                    buffer.append(" (+) = ");
                    formatExpr(binaryOpExpr.right);
                }
            } else if (binaryOpExpr.operator == SqlBinaryOpExpr.BooleanAnd) {
                // AND conditions are split and each equality is handled on its own, so every term
                // gets its own (+) marker.
                appendOuterJoinCondition(tableSourceList, binaryOpExpr.left, leftJoin);
                buffer.append(" AND ");
                appendOuterJoinCondition(tableSourceList, binaryOpExpr.right, leftJoin);
            } else {
                throw new FormaterException("not support join condition.");
            }
        } else {
            formatExpr(conditionExpr);
        }
    }

    /**
     * Follows the left side of dot chains down to the first qualifier, e.g. a.b.c gives a; any
     * other expression, including an unqualified column, is returned as it is.
     */
    private static SqlExpr getRootExpr(SqlExpr expr) {
        if (expr instanceof SqlBinaryOpExpr) {
            SqlBinaryOpExpr binaryExpr = (SqlBinaryOpExpr) expr;
            if (binaryExpr.operator == SqlBinaryOpExpr.Dot) {
                return getRootExpr(binaryExpr.left);
            } else {
                return expr;
            }
        } else {
            return expr;
        }
    }

    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // Names starting with "#" are rejected.
            if (simpleTableSource.name.startsWith("#")) {
                throw new FormaterException("not support talbeSource:" + simpleTableSource);
            }
            // KSQL system pseudo-tables are replaced by catalog views; the user-tables form is a
            // subquery that supplies TABLE_NAME and CREATE_TIME for tables and views, matching the
            // identifier mapping in formatIdentifierExpr.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("(SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW')");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("USER_INDEXES");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("USER_CONSTRAINTS");
            } else {
                buffer.append(simpleTableSource.name);
            }
            // Aliases are upper-cased so they match the upper-cased names that
            // computeTableSourceList and appendOuterJoinCondition compare.
            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toUpperCase());
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            // Joins are always written as a comma list; their conditions are added to WHERE by
            // formatSelect through appendJoinedCondition.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            formatTableSource(joinedTable.left);
            buffer.append(", ");
            formatTableSource(joinedTable.right);
        } else if (tableSource instanceof SqlSubQueryTableSource) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            // Subqueries are parenthesised, and their alias is upper-cased when present.
            buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toUpperCase());
            }
        } else {
            // Other source classes abort formatting.
            throw new FormaterException("not support tableSource:" + tableSource);
        }
    }

    @Override
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        // Date-time literals become TO_DATE with zero-padded parts, e.g. month 3 writes "-03" and
        // hour 9 writes " 09". The year gets one leading zero only when below 10, e.g. year 5
        // writes "05".
        buffer.append("TO_DATE('");
        if (expr.timeType() == SqlDateTimeExpr.TIMESTAMP) {
            buffer.append((expr).getYear() < 10 ? "0" : "");
            buffer.append((expr).getYear());
            buffer.append((expr).getMonth() < 10 ? "-0" : "-");
            buffer.append((expr).getMonth());
            buffer.append((expr).getDate() < 10 ? "-0" : "-");
            buffer.append((expr).getDate());

            buffer.append((expr).getHour() < 10 ? " 0" : " ");
            buffer.append((expr).getHour());
            buffer.append((expr).getMinute() < 10 ? ":0" : ":");
            buffer.append((expr).getMinute());
            buffer.append((expr).getSecond() < 10 ? ":0" : ":");
            buffer.append((expr).getSecond());

            buffer.append("', 'YYYY-MM-DD HH24:MI:SS')");
        } else if (expr.timeType() == SqlDateTimeExpr.DATE) {
            buffer.append((expr).getYear() < 10 ? "0" : "");
            buffer.append((expr).getYear());
            buffer.append((expr).getMonth() < 10 ? "-0" : "-");
            buffer.append((expr).getMonth());
            buffer.append((expr).getDate() < 10 ? "-0" : "-");
            buffer.append((expr).getDate());

            buffer.append("', 'YYYY-MM-DD')");
        } else if (expr.timeType() == SqlDateTimeExpr.TIME) {
            buffer.append((expr).getHour() < 10 ? "0" : "");
            buffer.append((expr).getHour());
            buffer.append((expr).getMinute() < 10 ? ":0" : ":");
            buffer.append((expr).getMinute());
            buffer.append((expr).getSecond() < 10 ? ":0" : ":");
            buffer.append((expr).getSecond());

            buffer.append("', 'HH24:MI:SS')");
        }
    }

    @Override
    protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
        // A simple CASE on a value becomes DECODE(value, when1, then1, ..., else), e.g. CASE x
        // WHEN 1 THEN 'a' ELSE 'b' END gives DECODE(x, 1, 'a', 'b'); the ELSE argument is left out
        // when there is none.
        if (expr.valueExpr != null) {
            buffer.append("DECODE(");
            formatExpr(expr.valueExpr);
            for (Iterator iterator = expr.itemList.iterator(); iterator.hasNext();) {
                buffer.append(", ");
                SqlCaseItem caseItem = (SqlCaseItem) iterator.next();
                formatExpr(caseItem.conditionExpr);
                buffer.append(", ");
                formatExpr(caseItem.valueExpr);
            }
            if (expr.elseExpr != null) {
                buffer.append(", ");
                formatExpr(expr.elseExpr);
            }
            buffer.append(")");
        } else {
            // A searched CASE keeps CASE WHEN ... THEN ... ELSE ... END syntax, with each
            // condition formatted as an expression.
            buffer.append("CASE ");
            for (Iterator iterator = expr.itemList.iterator(); iterator.hasNext();) {
                buffer.append(" WHEN ");
                SqlCaseItem caseItem = (SqlCaseItem) iterator.next();
                formatExpr(caseItem.conditionExpr);
                buffer.append(" THEN ");
                formatExpr(caseItem.valueExpr);
            }
            if (expr.elseExpr != null) {
                buffer.append(" ELSE ");
                formatExpr(expr.elseExpr);
            }
            buffer.append(" END");
        }
    }

	/**
	 * 将SQL中使用的函数转换成达梦格式，使用此类。<br>
	 * 如果要相对部分函数的格式，建议继承该类，覆盖特定函数的format方法即可。
	 *
	 */
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // An owner, e.g. a schema or package, is written first with a dot, before any name check,
        // so it also appears for names that later throw.
        if (expr.owner != null)
        {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        // The name is upper-cased with Locale.ENGLISH so matching does not depend on the default
        // locale; the argument list in the tree keeps its original case.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
        if (methodNameI.compareTo("ABS") == 0)
        {
            // Most branches check the argument count and throw FormaterException on any other
            // count, writing nothing for the function itself.
            if (expr.parameters.size() == 1)
            {
                buffer.append("ABS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ACOS") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ACOS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ASIN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ASIN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ATAN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ATAN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ATN2") == 0)
        {
            // ATN2 becomes ATAN2 with the two arguments in the same order.
            if (expr.parameters.size() == 2)
            {
                buffer.append("ATAN2(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // CEILING 向上取整
        else if (methodNameI.compareTo("CEILING") == 0)
        {
            // CEILING becomes CEIL.
            if (expr.parameters.size() == 1)
            {
                buffer.append("CEIL(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("COS") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("COS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // EXP
        else if (methodNameI.compareTo("EXP") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("EXP(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // FLOOR 向下取整
        else if (methodNameI.compareTo("FLOOR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("FLOOR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("MOD") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("MOD(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("LOG") == 0)
        {
            // LOG with one argument becomes LN, the natural logarithm.
            if (expr.parameters.size() == 1)
            {
                buffer.append("LN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("POWER") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("POWER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ROUND") == 0)
        {
            // Two-argument ROUND passes through unchanged.
            if (expr.parameters.size() == 2)
            {
                buffer.append("ROUND(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else if (expr.parameters.size() == 3)
            {
                // With three arguments the third must be an integer literal: 0 keeps ROUND and any
                // other value becomes TRUNC, e.g. ROUND(x, 2, 1) gives TRUNC(x, 2). A non-literal
                // third argument throws.
                SqlExpr thirdExpr = expr.parameters.get(2);
                if (thirdExpr instanceof SqlIntExpr)
                {
                    int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
                    if (val == 0)
                    {
                        buffer.append("ROUND(");
                        formatExpr(expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    else
                    {
                        buffer.append("TRUNC(");
                        formatExpr(expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                }else
                    throw new FormaterException("ERROR");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("SIGN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SIGN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("SIN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SIN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("SQRT") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SQRT(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("TAN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TAN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ASCII
        else if (methodNameI.compareTo("ASCII") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ASCII(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // CHAR
        else if (methodNameI.compareTo("CHAR") == 0)
        {
            // CHAR(code) becomes CHR(code).
            if (expr.parameters.size() == 1)
            {
                buffer.append("CHR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // CHARINDEX INSTR
        else if (methodNameI.compareTo("CHARINDEX") == 0)
        {
            // CHARINDEX(find, text) becomes INSTR(text, find): the first two arguments are swapped
            // because INSTR takes the searched string first; an optional third start position
            // stays last.
            if (expr.parameters.size() == 2)
            {
                buffer.append("INSTR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else if (expr.parameters.size() == 3)
            {
                buffer.append("INSTR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(2));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // CONCAT
        else if (methodNameI.compareTo("CONCAT") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("CONCAT(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LEFT
        else if (methodNameI.compareTo("LEFT") == 0)
        {
            // LEFT(s, n) becomes SUBSTR(s, 0, n).
            if (expr.parameters.size() == 2)
            {
                buffer.append("SUBSTR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 0, ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LEN length
        else if (methodNameI.compareTo("LEN") == 0)
        {
            // LEN and LENGTH both become LENGTH.
            if (expr.parameters.size() == 1)
            {
                buffer.append("LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        else if (methodNameI.compareTo("LENGTH") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LOWER
        else if (methodNameI.compareTo("LOWER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("LOWER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LCASE LOWER
        else if (methodNameI.compareTo("LCASE") == 0)
        {
            // LCASE maps to LOWER, like LOWER itself.
            if (expr.parameters.size() == 1)
            {
                buffer.append("LOWER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LTRIM
        else if (methodNameI.compareTo("LTRIM") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("LTRIM(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // REPLACE
        else if (methodNameI.compareTo("REPLACE") == 0)
        {
            if (expr.parameters.size() == 3)
            {
                buffer.append("REPLACE(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(2));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // RIGHT
        else if (methodNameI.compareTo("RIGHT") == 0)
        {
            // RIGHT(s, n) becomes SUBSTR(s, start, n) with a negative start of -min(LENGTH(s), n),
            // so a short string is not cut off the front; e.g. a 5-character s gives start -3 for
            // n 3 and -5 for n 8. s and n are each written several times.
            if (expr.parameters.size() == 2)
            {
                buffer.append("SUBSTR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", CASE WHEN LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(") >= ");
                formatExpr(expr.parameters.get(1));
                buffer.append(" THEN ");
                formatExpr(expr.parameters.get(1));
                buffer.append(" * -1 ELSE LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(") * -1 END, ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // RTRIM
        else if (methodNameI.compareTo("RTRIM") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("RTRIM(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // SOUNDEX
        else if (methodNameI.compareTo("SOUNDEX") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SOUNDEX(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // SUBSTRING SUBSTR
        else if (methodNameI.compareTo("SUBSTRING") == 0)
        {
            // SUBSTRING maps to SUBSTR with the same three arguments.
            if (expr.parameters.size() == 3)
            {
                buffer.append("SUBSTR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                // A literal start of 0 is replaced in the tree by 1, and a negative literal
                // throws; a non-literal start is passed on unchecked. E.g. SUBSTRING(s, 0, 2)
                // gives SUBSTR(s, 1, 2).
                if (expr.parameters.get(1) instanceof SqlIntExpr)
                {
                    int startIndex = ((SqlIntExpr) expr.parameters.get(1)).value;
                    if (startIndex < 1)
                    {
                        if (startIndex == 0)
                        {
                            expr.parameters.set(1, new SqlIntExpr(1));
                        }
                        if (startIndex < 0)
                        {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1S.");
                        }
                    }
                }
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(2));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // TRIM
        else if (methodNameI.compareTo("TRIM") == 0)
        {
            // TRIM(x) becomes LTRIM(RTRIM(x)), trimming both ends with two nested calls.
            if (expr.parameters.size() == 1)
            {
                buffer.append("LTRIM(RTRIM(");
                formatExpr(expr.parameters.get(0));
                buffer.append("))");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // UCASE UPPER
        else if (methodNameI.compareTo("UCASE") == 0)
        {
            // UCASE maps to UPPER, like UPPER itself.
            if (expr.parameters.size() == 1)
            {
                buffer.append("UPPER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // UPPER
        else if (methodNameI.compareTo("UPPER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("UPPER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        else if(methodNameI.compareTo("TOCHAR")==0 || methodNameI.compareTo("TO_CHAR")==0)
        {
            // TOCHAR and TO_CHAR are both handled by format_TOCHAR_Invoke, which subclasses can
            // override.
            format_TOCHAR_Invoke(expr);
        }
        // CONVERT
        else if (methodNameI.compareTo("CONVERT") == 0)
        {
            // The first argument must be a type identifier: DATETIME converts with TO_DATE and the
            // fixed 'YYYY-MM-DD HH24:MI:SS' mask, and the four character types use TO_CHAR; any
            // other type or a non-identifier throws.
            if (expr.parameters.get(0) instanceof SqlIdentifierExpr)
            {
                SqlIdentifierExpr identExpr = ((SqlIdentifierExpr) expr.parameters.get(0));
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0)
                {
                    buffer.append("TO_DATE(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                }
                else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
                    || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
                    || identExpr.value.compareToIgnoreCase("CHAR") == 0
                    || identExpr.value.compareToIgnoreCase("NCHAR") == 0)
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(")");
                }
                else
                {
                    throw new FormaterException("unexpect expression:" + identExpr.value);
                }
            }
            else
            {
                throw new FormaterException("unexpect parameter:" + expr.parameters.get(0));
            }
            return;
        }
        // CURDATE
        else if (methodNameI.compareTo("CURDATE") == 0)
        {
            // CURDATE gives today at midnight by formatting SYSDATE as a date string and parsing
            // it back, which drops the time.
            if (expr.parameters.size() == 0)
            {
                buffer.append("TO_DATE(TO_CHAR(SYSDATE, 'YYYY-MM-DD'), 'YYYY-MM-DD')");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // CURTIME
        else if (methodNameI.compareTo("CURTIME") == 0)
        {
            // CURTIME gives the current time as text in HH24:MI:SS form, not as a date value.
            if (expr.parameters.size() == 0)
            {
                buffer.append("TO_CHAR(SYSDATE,'HH24:MI:SS')");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DATEADD A
        else if (methodNameI.compareTo("DATEADD") == 0)
        {
            SqlExpr datepartExpr;
            // With two arguments the output is DATEADD(SECOND, p1, p0), adding the second argument
            // to the first as seconds.
            if (expr.parameters.size() == 2)
            {
                //两参数时按秒相加
                buffer.append("DATEADD(SECOND,");
                formatExpr(expr.parameters.get(1));
                buffer.append(',');
                formatExpr(expr.parameters.get(0));
                buffer.append(')');
            }
            else if (expr.parameters.size() == 3)
            {
                // With three arguments the first must be a non-empty datepart identifier, matched
                // upper-cased against full names and short forms such as YY, MM, DD, HH, MI or SS.
                datepartExpr = expr.parameters.get(0);
                String datepart;
                if (datepartExpr instanceof SqlIdentifierExpr)
                {
                    datepart = ((SqlIdentifierExpr) datepartExpr).value;
                }
                else
                {
                    throw new FormaterException("illegal datepart.");
                }
                // 为空
                if ((datepart == null) || (datepart.length() == 0))
                {
                    throw new FormaterException("illegal datepart.");
                }
                datepart = datepart.toUpperCase(Locale.ENGLISH);

                // Years and months go through ADD_MONTHS; days, hours, minutes and seconds are
                // added as fractions of a day, e.g. DATEADD(HOUR, 6, d) gives (d + TRUNC(6) / 24),
                // a quarter day. TRUNC drops any fraction of the count, so 1.5 days adds 1 day.
                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                {
                    buffer.append("ADD_MONTHS(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(", TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") * 12)");
                }
                else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                {
                    buffer.append("ADD_MONTHS(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(", TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(" ))");
                }
                else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("))");
                }
                else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") / 24)");
                }
                else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") / 24 / 60)");
                }
                else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") / 24 / 60 / 60)");
                }
                else
                {
                    // Any other datepart, such as QUARTER or WEEK, throws.
                    throw new FormaterException("not support datepart:" + datepart);
                }
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DATETIMEADD
        else if (methodNameI.compareTo("DATETIMEADD") == 0)
        {
            SqlExpr datepartExpr;
            String datepart;
            // DATETIMEADD takes exactly three arguments: datepart, amount and date.
            if (expr.parameters.size() == 3)
            {
                datepartExpr = expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr)
                {
                    datepart = ((SqlIdentifierExpr) datepartExpr).value;
                }
                else
                {
                    throw new FormaterException("illegal datepart.");
                }
                if ((datepart == null) || (datepart.length() == 0))
                {
                    throw new FormaterException("illegal datepart.");
                }
                datepart = datepart.toUpperCase(Locale.ENGLISH);

                // Each unit adds an INTERVAL literal with the amount placed between its quotes,
                // e.g. DATETIMEADD(DAY, 3, d) gives (d + INTERVAL '3' DAY).
                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' YEAR)");
                }
                else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' MONTH)");
                }
                else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' DAY)");
                }
                else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' HOUR)");
                }
                else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' MINUTE)");
                }
                else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' SECOND)");
                }
                else
                {
                    throw new FormaterException("unexpect datepart:" + datepart);
                }
            }
            else
            {
                throw new FormaterException("unexpect parameters.");
            }
        }
        // DATEDIFF
        else if (methodNameI.compareTo("DATEDIFF") == 0)
        {
            // With two arguments the result is the difference in seconds: (p1 - p0) in days times
            // 86400, floored, e.g. half a day gives 43200.
            if (expr.parameters.size() == 2)
            {
                buffer.append("FLOOR((");
                formatExpr(expr.parameters.get(1));
                buffer.append(" - ");
                formatExpr(expr.parameters.get(0));
                buffer.append(") * 60 * 60 * 24)");
            }
            else if (expr.parameters.size() == 3)
            {
                if (expr.parameters.size() == 3)
                {
                    // With three arguments both dates are cast to DATE and truncated to the unit
                    // before subtracting (p2 minus p1), so partial units are ignored.
                    SqlExpr datepartExpr = expr.parameters.get(0);
                    String datepart;
                    if (datepartExpr instanceof SqlIdentifierExpr)
                    {
                        datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    }
                    else
                    {
                        throw new FormaterException("illegal datepart.");
                    }
                    // 为空
                    if ((datepart == null) || (datepart.length() == 0))
                    {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);

                    // Years use MONTHS_BETWEEN of year-truncated dates divided by 12 and rounded;
                    // months use MONTHS_BETWEEN of month-truncated dates, rounded.
                    if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                    {
                        buffer.append("ROUND(MONTHS_BETWEEN(");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'YYYY')");

                        buffer.append(", ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'YYYY')");

                        buffer.append(")/12)");
                    }
                    else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                    {
                        buffer.append("ROUND(MONTHS_BETWEEN(");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'MM')");

                        buffer.append(", ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'MM')");

                        buffer.append("))");
                    }
                    else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                    {
                        // Days are the rounded difference of day-truncated dates.
                        buffer.append("ROUND( TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'DD')");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'DD')");

                        buffer.append(")");
                    }
                    else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                    {
                        // Hours, minutes and seconds scale the day difference of the truncated
                        // dates by 24, 24*60 and 24*60*60.
                        buffer.append("((");
                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'HH') ");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'HH') ");

                        buffer.append(") * 24)");

                    }
                    else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                    {
                        buffer.append("(( ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'MI')");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'MI')");

                        buffer.append(") * 24 * 60)");
                    }
                    else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                    {
                        buffer.append("((");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'SS')");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'SS')");

                        buffer.append(") * 24 * 60 * 60)");
                    }
                    else
                    {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                }
                else
                {
                    throw new FormaterException("unexpect parameters.");
                }
            }
        }
        // DAYNAME DATEPART A
        else if (methodNameI.compareTo("DAYNAME") == 0)
        {
            // DAYNAME gives the weekday name through the 'DAY' mask.
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'DAY')");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYOFMONTH DATAPART A
        else if (methodNameI.compareTo("DAYOFMONTH") == 0)
        {
            // DAYOFMONTH, DAYOFWEEK and DAYOFYEAR turn the 'DD', 'D' and 'DDD' masks into numbers
            // with TO_NUMBER(TO_CHAR(...)); the branches below do the same for HH24, MI, MM, Q,
            // SS, WW and YYYY.
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'DD'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYOFWEEK DATAPART A
        else if (methodNameI.compareTo("DAYOFWEEK") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'D'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYOFYEAR DATAPART A
        else if (methodNameI.compareTo("DAYOFYEAR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'DDD'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // GETDATE
        else if (methodNameI.compareTo("GETDATE") == 0)
        {
            // GETDATE, like NOW, becomes SYSDATE and takes no arguments.
            if (expr.parameters.size() == 0)
            {
                buffer.append("SYSDATE");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // HOUR DATAPART B
        else if (methodNameI.compareTo("HOUR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'HH24'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // MINUTE DATAPART B
        else if (methodNameI.compareTo("MINUTE") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MI'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // MONTH DATAPART A
        else if (methodNameI.compareTo("MONTH") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MM'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // MONTHNAME DATAPART A
        else if (methodNameI.compareTo("MONTHNAME") == 0)
        {
            // MONTHNAME gives the month name through the 'MONTH' mask, as text.
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MONTH')");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // NOW DATAPART A
        else if (methodNameI.compareTo("NOW") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                buffer.append("SYSDATE");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // QUARTER DATAPART B
        else if (methodNameI.compareTo("QUARTER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'Q'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // SECOND DATAPART A
        else if (methodNameI.compareTo("SECOND") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'SS'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // WEEK DATAPART A
        else if (methodNameI.compareTo("WEEK") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'WW'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // YEAR DATAPART A
        else if (methodNameI.compareTo("YEAR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'YYYY'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // TO_DATE
        else if (methodNameI.compareTo("TO_DATE") == 0)
        {
            // TO_DATE is handled by format_TO_DATE_Invoke, which subclasses can override.
            format_TO_DATE_Invoke(expr);
        }
        // MONTHS_BETWEEN B
        else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0)
        {
            // MONTHS_BETWEEN here counts calendar months from the year and month fields only,
            // ignoring days: (y0 - y1) * 12 + m0 - m1. E.g. month 3 of one year against month 11
            // of the year before gives 12 + 3 - 11 = 4.
            if (expr.parameters.size() == 2)
            {
                buffer.append("((TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'YYYY')) - TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", 'YYYY'))) * 12 + TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MM')) - TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", 'MM')))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYS_BETWEEN
        else if (methodNameI.compareTo("DAYS_BETWEEN") == 0)
        {
            // DAYS_BETWEEN is the first date minus the second after both are truncated to whole
            // days, rounded.
            if (expr.parameters.size() == 2)
            {
                buffer.append("ROUND((TRUNC( CAST(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" AS DATE), 'DD') - TRUNC( CAST(");
                formatExpr(expr.parameters.get(1));
                buffer.append(" AS DATE), 'DD')))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_DAYS
        else if (methodNameI.compareTo("ADD_DAYS") == 0)
        {
            // ADD_DAYS adds the count directly, since date arithmetic here counts in days.
            if (expr.parameters.size() == 2)
            {
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_HOURS
        else if (methodNameI.compareTo("ADD_HOURS") == 0)
        {
            // Hours, minutes and seconds are divided into day fractions, e.g. ADD_MINUTES(d, 90)
            // adds 90/1440 = 0.0625 of a day.
            if (expr.parameters.size() == 2)
            {
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append("/24)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_MINUTES
        else if (methodNameI.compareTo("ADD_MINUTES") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append("/1440)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_SECONDS
        else if (methodNameI.compareTo("ADD_SECONDS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append("/86400)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_MONTHS
        else if (methodNameI.compareTo("ADD_MONTHS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("ADD_MONTHS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_YEARS
        else if (methodNameI.compareTo("ADD_YEARS") == 0)
        {
            // ADD_YEARS becomes ADD_MONTHS with the count multiplied by 12.
            if (expr.parameters.size() == 2)
            {
                buffer.append("ADD_MONTHS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(" * 12)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DATENAME
        else if (methodNameI.compareTo("DATENAME") == 0)
        {
            SqlExpr datepartExpr;
            String datepart;
            if (expr.parameters.size() == 2)
            {
                // DATENAME takes a datepart identifier and a date and returns the part as text
                // through a TO_CHAR mask.
                datepartExpr = expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr)
                {
                    datepart = ((SqlIdentifierExpr) datepartExpr).value;
                }
                else
                {
                    // 非标识符的datepart不输出任何内容
                    return;
                }
                if ((datepart == null) || (datepart.length() == 0))
                {
                    throw new FormaterException("illegal datepart.");
                }
                datepart = datepart.toUpperCase(Locale.ENGLISH);

                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'YYYY')");
                }
                else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'MM')");
                }
                else if ("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'Q')");
                }
                else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'DDD')");
                }
                else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'DD')");
                }
                else if ("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart))
                {
                    // Week numbers use the 'IW' mask, unlike the WEEK function, which uses 'WW'.
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'IW')");
                }
                else if ("WEEKDAY".equals(datepart) || "DW".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'DAY')");
                }
                else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'HH24')");
                }
                else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'MI')");
                }
                else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'SS')");
                }
                else if ("MILLISECOND".equals(datepart) || "MS".equals(datepart))
                {
                    // Milliseconds use the 'SSxFF3' mask, so the text holds seconds, the decimal
                    // separator and three fraction digits.
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'SSxFF3')");
                }
                else
                {
                    throw new FormaterException("not support datepart:" + datepart);
                }
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ISNULL
        else if (methodNameI.compareTo("ISNULL") == 0)
        {
            // ISNULL(a, b) becomes NVL(a, b).
            if (expr.parameters.size() == 2)
            {
                buffer.append("NVL(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // NULLIF
        else if (methodNameI.compareTo("NULLIF") == 0)
        {
            // NULLIF(a, b) becomes DECODE(a, b, NULL, a): NULL when a equals b, otherwise a. The
            // first argument is written twice.
            buffer.append("DECODE(");
            formatExpr(expr.parameters.get(0));
            buffer.append(", ");
            formatExpr(expr.parameters.get(1));
            buffer.append(", NULL, ");
            formatExpr(expr.parameters.get(0));
            buffer.append(")");
        }
        // TO_DECIMAL
        //CAST(BILL.AMOUNT AS NUMBER) AS C
        else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0|| methodNameI.compareTo("DEC") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // A NULL argument is written as NULL rather than cast; any other value is cast to
                // NUMBER.
                if(!(expr.parameters.get(0) instanceof SqlNullExpr)){
                    buffer.append("CAST(");
                    formatExpr(expr.parameters.get(0));
                    buffer.append(" AS NUMBER)");
                }else
                    formatNullExpr(((SqlNullExpr)expr.parameters.get(0)));
            }
            else if(expr.parameters.size() == 3)
            {
                // With three arguments, precision and scale are appended through their toString,
                // not through formatExpr.
                buffer.append("CAST(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" AS NUMBER(");
                buffer.append(expr.parameters.get(1));
                buffer.append(", ");
                buffer.append(expr.parameters.get(2));
                buffer.append("))");
            }
            else
            {
                throw new FormaterException("TO_DECIMAL's parameters num: "+ expr.parameters.size());
            }
        }
        // TO_NUMBER
        else if (methodNameI.compareTo("TO_NUMBER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("TO_BLOB") == 0 || methodNameI.compareTo("BLOB") == 0)
        {
            // TO_BLOB and BLOB write their single argument unchanged, and NULL as NULL.
            if(!(expr.parameters.size() == 1)){
                throw new FormaterException("ERROR");
            }
            if(expr.parameters.get(0) instanceof SqlNullExpr){
                formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            }else {
                formatExpr(expr.parameters.get(0));
            }
        }
        else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0)
        {
            if(!(expr.parameters.size() == 1)){
                throw new FormaterException("ERROR");
            }
            if(expr.parameters.get(0) instanceof SqlNullExpr){
                formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            }else {
                // TO_INT floors after TO_NUMBER, so negative values go down, e.g. -2.5 gives -3.
                buffer.append("FLOOR(TO_NUMBER(");
                formatExpr(expr.parameters.get(0));
                buffer.append("))");
            }
        }
        // TO_NVARCHAR
        else if (methodNameI.compareTo("TO_NVARCHAR") == 0
              || methodNameI.compareTo("TONVARCHAR") == 0)
        {
            // TO_NVARCHAR and TO_VARCHAR write the first argument unchanged; a second argument is
            // accepted and ignored.
            if (expr.parameters.size() == 1)
            {
                formatExpr(expr.parameters.get(0));
            }
            else if (expr.parameters.size() == 2)
            {
                formatExpr(expr.parameters.get(0));
            }
            else
            {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        // TO_VARCHAR
        else if (methodNameI.compareTo("TO_VARCHAR") == 0
              || methodNameI.compareTo("TOVARCHAR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                formatExpr(expr.parameters.get(0));
            }
            else if (expr.parameters.size() == 2)
            {
                formatExpr(expr.parameters.get(0));
            }
            else
            {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        // newid
        else if (methodNameI.compareTo("NEWID") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                // NEWID is written lower-cased through LOWER(NEWID()).
                buffer.append("LOWER(NEWID())");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // newbosid
        else if (methodNameI.compareTo("NEWBOSID") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("NEWBOSID(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        // native_type
        else if(methodNameI.compareTo("NATIVE_TYPE") == 0){
        	// The single argument is cast to a character literal holding a type name; it is
        	// translated with the DataType instance for code 2 and written as a quoted literal.
        	if(expr.parameters.size() == 1){//参数必须是一个字符串类型常量，该常量为需求类型，如varchar/decimal等
        		SqlCharExpr cexpr = (SqlCharExpr)expr.parameters.get(0);
        		String type = cexpr.text;
        		type = DataType.getDataType(2).nativeType(type);
        		formatExpr(new SqlCharExpr(type));
        	}else{
        		throw new FormaterException("ERROR parameterNATIVE_TYPE");
        	}
        }
        // other methods
        else
        {
        	// Names not listed above go to formeatUnkownMethodInvokeExpr.
        	formeatUnkownMethodInvokeExpr(expr);
        }
    }

	/**
	 * Writes TO_CHAR for one, two or three arguments; any other count, or a shape not handled
	 * below, throws.
	 */
	protected void format_TOCHAR_Invoke(SqlMethodInvokeExpr x) throws FormaterException {
		if (x.parameters.size() == 1) {
			// A NULL argument stays NULL rather than being converted.
			if (x.parameters.get(0) instanceof SqlNullExpr) {
				formatNullExpr((SqlNullExpr) x.parameters.get(0));
			} else {
				buffer.append("TO_CHAR(");
				// Double literals get a mask built from their digits: one 9 for each integer digit
				// after the first, then "0D", then a 9 per fraction digit. E.g. 123.45 gives
				// '990D99' and 0.5 gives '0D9'; the 0 keeps the leading zero of values below one.
				if (x.parameters.get(0) instanceof SqlDoubleExpr) {
					String numberValue = ((SqlDoubleExpr) x.parameters.get(0)).text;
					int length = numberValue.length();
					int dotIndex = numberValue.indexOf('.');
					buffer.append(numberValue);
					buffer.append(", '");
					for (int i = 1; i < dotIndex; i++) {
						buffer.append("9");
					}
					buffer.append("0D");
					for (int i = 0; i < length - dotIndex - 1; i++) {
						buffer.append("9");
					}
					buffer.append("'");
				} else {
					formatExpr((SqlExpr) x.parameters.get(0));
				}
				buffer.append(")");
			}
		} else if (x.parameters.size() == 2) {
			// With two arguments the format argument's toString must equal, ignoring case, one of
			// three date masks; any other format throws.
			if (x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", 'YYYY-MM-DD')");
			} else if (x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
			} else if (x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9")) {
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
			} else {
				throw new FormaterException("unexpect expression: '" + x + "'");
			}
		} else if (x.parameters.size() == 3) {
			// The three-argument form needs "NUMBER" as the second argument; a character third
			// argument is used as the mask.
			if (x.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
				if (x.parameters.get(2) instanceof SqlCharExpr) {
					buffer.append("TO_CHAR(");
					formatExpr((SqlExpr) x.parameters.get(0));
					buffer.append(", ");
					formatExpr((SqlExpr) x.parameters.get(2));
					buffer.append(")");
				} else if (x.parameters.get(2) instanceof SqlIntExpr) {
					// An integer third argument gives a fixed integer mask ending in 0D followed
					// by that many 9s, e.g. 2 adds "99"; Trim removes the blanks around the
					// result.
					buffer.append("Trim(TO_CHAR(");
					formatExpr((SqlExpr) x.parameters.get(0));
					buffer.append(", '999999999999999999999999999990D");
					int value = ((SqlIntExpr) x.parameters.get(2)).value;
					for (int i = 0; i < value; i++) {
						buffer.append("9");
					}
					buffer.append("'))");
				} else {
					throw new FormaterException("unexcept parameters size: " + x.parameters.size());
				}
			} else {
				throw new FormaterException("unexpect expression: '" + x + "'");
			}
		} else {
			throw new FormaterException("unexpect expression: '" + x + "'");
		}
	}

	/**
	 * Needs exactly one argument; the default mask is 'YYYY-MM-DD HH24:MI:SS'.
	 */
	protected void format_TO_DATE_Invoke(SqlMethodInvokeExpr expr) throws FormaterException {
		if (expr.parameters.size() != 1) {
			throw new FormaterException("ERROR");
		}
		String format = "'YYYY-MM-DD HH24:MI:SS'";
		if (expr.parameters.get(0) instanceof SqlCharExpr) {
			SqlCharExpr dateTimeSqlExpr = ((SqlCharExpr) expr.parameters.get(0));
			// A literal with a '.' after its first character is read as a timestamp with
			// fractional seconds through TO_TIMESTAMP and the FF9 mask.
			if (dateTimeSqlExpr.text.indexOf(".") > 0) {
				buffer.append("TO_TIMESTAMP");
				buffer.append("(");
				format = "'YYYY-MM-DD HH24:MI:SS:FF9'";
				formatExpr(new SqlCharExpr(dateTimeSqlExpr.text));
			} else if (dateTimeSqlExpr.text.indexOf(":") < 0) {
				buffer.append("TO_DATE");
				buffer.append("(");
				if (dateTimeSqlExpr.text.endsWith(" ")) {
					formatExpr(new SqlCharExpr(dateTimeSqlExpr.text + "00:00:00"));
				} else {
					formatExpr(new SqlCharExpr(dateTimeSqlExpr.text + " 00:00:00"));
				}
			} else {
				buffer.append("TO_DATE");
				buffer.append("(");
				formatExpr(dateTimeSqlExpr);
			}
		} else {
			// Non-literal arguments are parsed with the default mask.
			buffer.append("TO_DATE");
			buffer.append("(");
			formatExpr((SqlExpr) expr.parameters.get(0));
		}
		buffer.append(", ").append(format).append(")");
	}

	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr x, boolean appendBrace) throws FormaterException {
		// The Mod operator becomes the MOD(a, b) function call.
		if (x.operator == SqlBinaryOpExpr.Mod) {
			buffer.append("MOD(");
			formatExpr(x.left);
			buffer.append(", ");
			formatExpr(x.right);
			buffer.append(")");
			return;
		}
		// Is and IsNot write only the left operand with IS NULL or IS NOT NULL; the right operand
		// is not written.
		if (x.operator == SqlBinaryOpExpr.Is) {
			buffer.append("(");
			formatExpr(x.left);
			buffer.append(" IS NULL)");
			return;
		}
		if (x.operator == SqlBinaryOpExpr.IsNot) {
			buffer.append("(");
			formatExpr(x.left);
			buffer.append(" IS NOT NULL)");
			return;
		}

		// string concatenation is written with ||
		if (x.operator == SqlBinaryOpExpr.Add) {
			// + counts as string concatenation when either operand is a character literal, e.g.
			// 'a' + x gives 'a' || x.
			if ((x.left instanceof SqlCharExpr) || (x.left instanceof SqlNCharExpr)
					|| (x.right instanceof SqlCharExpr) || (x.right instanceof SqlNCharExpr)) {
				formatExpr(x.left);
				buffer.append(" || ");
				formatExpr(x.right);
				return;
			}

			if (x.left instanceof SqlMethodInvokeExpr) {
				SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) x.left;
				// A left operand calling one of these string functions also makes + a
				// concatenation; the names are compared case-sensitively, so lower-case names in
				// the tree do not match.
				if (funcExpr.methodName.equals("CHAR") || funcExpr.methodName.equals("LTRIM")
						|| funcExpr.methodName.equals("RTRIM") || funcExpr.methodName.equals("LCASE")
						|| funcExpr.methodName.equals("LOWER") || funcExpr.methodName.equals("UPPER")
						|| funcExpr.methodName.equals("UCASE") || funcExpr.methodName.equals("SUBSTR")) {
					formatExpr(x.left);
					buffer.append(" || ");
					formatExpr(x.right);
					return;
				}
			}
			if (x.right instanceof SqlMethodInvokeExpr) {
				SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) x.right;
				if (funcExpr.methodName.equals("CHAR")) {
					formatExpr(x.left);
					buffer.append(" || ");
					formatExpr(x.right);
					return;
				}
			}

			// One level of nesting is checked as well: if either side is a binary expression with
			// a literal operand, e.g. ('a' + x) + y, the outer + is written as ||.
			if (x.left instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) x.left;
				if ((binaryOpExpr.left instanceof SqlCharExpr) || (binaryOpExpr.left instanceof SqlNCharExpr)
						|| (binaryOpExpr.right instanceof SqlCharExpr) || (binaryOpExpr.right instanceof SqlNCharExpr)) {
					formatExpr(x.left);
					buffer.append(" || ");
					formatExpr(x.right);
					return;
				}
			}
			if (x.right instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) x.right;
				if ((binaryOpExpr.left instanceof SqlCharExpr) || (binaryOpExpr.left instanceof SqlNCharExpr)
						|| (binaryOpExpr.right instanceof SqlCharExpr) || (binaryOpExpr.right instanceof SqlNCharExpr)) {
					formatExpr(x.left);
					buffer.append(" || ");
					formatExpr(x.right);
					return;
				}
			}
		}

		// flatten nested OR chains iteratively, keeping pending right operands on a stack
		if (x.operator == SqlBinaryOpExpr.BooleanOr) {
			// The outer parentheses are written once around the whole flattened chain, with none
			// between the OR operands.
			if (appendBrace) {
				buffer.append("(");
			}
			// The loop walks left-nested ORs, pushing each pending right operand, so the call
			// depth does not grow with the chain length. E.g. (A OR B) OR C pushes C, writes "A OR
			// B", then pops C, giving "A OR B OR C".
			List<SqlExpr> stack = new ArrayList<SqlExpr>();
			SqlExpr currentExpr = x;
			while (true) {
				if (currentExpr == null && stack.isEmpty()) {
					break;
				}
				while (true) {
					if (currentExpr != null) {
						if (currentExpr instanceof SqlBinaryOpExpr) {
							SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) currentExpr;
							if (binaryOpExpr.operator == SqlBinaryOpExpr.BooleanOr) {
								if (binaryOpExpr.left instanceof SqlBinaryOpExpr) {
									SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) binaryOpExpr.left;
									if (binaryOpLeft.operator == SqlBinaryOpExpr.BooleanOr) {
										stack.add(binaryOpExpr.right);
										currentExpr = binaryOpLeft;
										continue;
									} else {
										formatExpr(binaryOpLeft);
										buffer.append(" OR ");
										currentExpr = binaryOpExpr.right;
										continue;
									}
								} else {
									formatExpr(binaryOpExpr.left);
									buffer.append(" OR ");
									currentExpr = binaryOpExpr.right;
									continue;
								}
							} else {
								formatExpr(currentExpr);
								currentExpr = null;
								break;
							}
						} else {
							formatExpr(currentExpr);
							currentExpr = null;
							break;
						}
					}
					break;
				}

				// A popped operand can itself be an OR chain; it is flattened by the same loop.
				if (!stack.isEmpty()) {
					buffer.append(" OR ");
					currentExpr = stack.remove(stack.size() - 1);
				}
			}
			if (appendBrace) {
				buffer.append(")");
			}
			return;
		}
		// Equality is written without parentheses; when the base class flags the left column for
		// upper-casing and the right side is a literal, the literal is upper-cased, e.g. name =
		// 'abc' gives name = 'ABC'.
		if (x.operator == SqlBinaryOpExpr.Equality) {
			formatExpr(x.left);
			buffer.append(" = ");
			if ((x.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) x.left)
					&& (x.right instanceof SqlCharExpr)) {
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) x.right);
				// The flag is reset to null right away so only this one literal is upper-cased.
				context.put("toUpperCase", null);
			} else {
				formatExpr(x.right);
			}
			return;
		}

		// Qualified names are written with a bare dot and no parentheses, e.g. T.col.
		if (x.operator == SqlBinaryOpExpr.Dot) {
			formatExpr(x.left);
			buffer.append(".");
			formatExpr(x.right);
			return;
		}
		if (x.operator == SqlBinaryOpExpr.Escape) {
			// The flag tells the LIKE on the left of ESCAPE to write its own left operand without
			// parentheses; it is set back to "false" afterwards, e.g. name LIKE 'a!%' ESCAPE '!'.
			formaterContext.setProperty("binaryOpWithEscape", "true");
			formatExpr(x.left, false);
			buffer.append(" ESCAPE ");
			formatExpr(x.right, false);
			formaterContext.setProperty("binaryOpWithEscape", "false");
			return;
		}

		// Aliases are upper-cased, and character-literal aliases lose their quotes, e.g. x AS
		// 'total' gives x AS TOTAL.
		if (x.operator == SqlBinaryOpExpr.As) {
			formatExpr(x.left);
			buffer.append(" AS ");
			if (x.right instanceof SqlIdentifierExpr) {
				String alias = ((SqlIdentifierExpr) x.right).value.toUpperCase();
				buffer.append(alias);
			} else {
				if (x.right instanceof SqlCharExpr) {
					String alias = ((SqlCharExpr) x.right).text.toUpperCase();
					buffer.append(alias);
				} else {
					if (x.right instanceof SqlNCharExpr) {
						String alias = ((SqlNCharExpr) x.right).text.toUpperCase();
						buffer.append(alias);
					} else {
						formatExpr(x.right);
					}
				}
			}
			return;
		}
		
		if (appendBrace) {
			buffer.append("(");
		}
		// A missing property parses as false, so outside an ESCAPE the left operand keeps its
		// default brace handling.
		boolean binaryOpWithEscape = Boolean
				.parseBoolean((String) formaterContext.getProperty("binaryOpWithEscape"));
		if (binaryOpWithEscape) {
			formatExpr(x.left, false);
		} else {
			formatExpr(x.left);
		}
		switch (x.operator) {
		case SqlBinaryOpExpr.Add:
			buffer.append(" + ");
			break;
		case SqlBinaryOpExpr.As:
			buffer.append(" AS ");
			break;
		case SqlBinaryOpExpr.Assignment:
			buffer.append(" = ");
			break;
		// Bitwise operators and Modulus are not supported and throw after the left operand has
		// been written.
		case SqlBinaryOpExpr.BitwiseAnd:
			throw new FormaterException("not support");
		case SqlBinaryOpExpr.BitwiseOr:
			throw new FormaterException("not support");
		case SqlBinaryOpExpr.BitwiseXor:
			throw new FormaterException("not support");
		case SqlBinaryOpExpr.BooleanAnd:
			buffer.append(" AND ");
			break;
		case SqlBinaryOpExpr.BooleanOr:
			buffer.append(" OR ");
			break;
		case SqlBinaryOpExpr.Divide:
			buffer.append(" / ");
			break;
		case SqlBinaryOpExpr.Equality:
			buffer.append(" = ");
			break;
		case SqlBinaryOpExpr.GreaterThan:
			buffer.append(" > ");
			break;
		case SqlBinaryOpExpr.GreaterThanOrEqual:
			buffer.append(" >= ");
			break;
		case SqlBinaryOpExpr.LessThan:
			buffer.append(" < ");
			break;
		case SqlBinaryOpExpr.LessThanOrEqual:
			buffer.append(" <= ");
			break;
		case SqlBinaryOpExpr.LessThanOrGreater:
			buffer.append(" <> ");
			break;
		case SqlBinaryOpExpr.Modulus:
			throw new FormaterException("not support");
		// Like and ILike both write LIKE; with a flagged column and a literal pattern the pattern
		// is upper-cased and the method closes the parentheses and returns early.
		case SqlBinaryOpExpr.Like:
		case SqlBinaryOpExpr.ILike:
			buffer.append(" LIKE ");
			if ((x.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) x.left)
					&& (x.right instanceof SqlCharExpr)) {
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) x.right);
				context.put("toUpperCase", null);
				if (appendBrace) {
					buffer.append(")");
				}
				return;
			}
			break;
		case SqlBinaryOpExpr.RightShift:
			buffer.append(" >> ");
			break;
		case SqlBinaryOpExpr.Dot:
			buffer.append(".");
			break;
		case SqlBinaryOpExpr.Mod:
			buffer.append(" % ");
			break;
		case SqlBinaryOpExpr.Multiply:
			buffer.append(" * ");
			break;
		case SqlBinaryOpExpr.NotEqual:
			buffer.append(" != ");
			break;
		// NotLessThan and NotGreaterThan are written as !< and !>.
		case SqlBinaryOpExpr.NotLessThan:
			buffer.append(" !< ");
			break;
		case SqlBinaryOpExpr.NotGreaterThan:
			buffer.append(" !> ");
			break;
		case SqlBinaryOpExpr.Subtract:
			buffer.append(" - ");
			break;
		case SqlBinaryOpExpr.Union:
			buffer.append(" UNION ");
			break;
		case SqlBinaryOpExpr.NotLike:
		case SqlBinaryOpExpr.NotILike:
			buffer.append(" NOT LIKE ");
			break;
		case SqlBinaryOpExpr.Concat:
			buffer.append(" || ");
			break;
		// Operator code 44 is written like LIKE, including the upper-casing of a literal pattern.
		case 44:
			buffer.append(" LIKE ");
			if ((x.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) x.left)
					&& (x.right instanceof SqlCharExpr)) {
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) x.right);
				context.put("toUpperCase", null);
				if (appendBrace) {
					buffer.append(")");
				}
				return;
			}
			break;
		// Any operator code not listed throws FormaterException.
		default:
			throw new FormaterException("not support");
		}
		// The right operand uses the default brace handling, even inside an ESCAPE.
		formatExpr(x.right);
		if (appendBrace) {
			buffer.append(")");
		}
	}

	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr x) throws FormaterException {
		// Hierarchical-query PRIOR references are written as "PRIOR name".
		buffer.append("PRIOR ");
		buffer.append(x.value);
	}

	/**
	 * Writes UPDATE table [alias] SET items through formateUpdateItem, then WHERE; a FROM table
	 * source is rejected after SET has been written.
	 */
	protected void formatUpdateStmtForSepecific(SqlUpdate x) throws FormaterException {
		buffer.append("UPDATE ");

		buffer.append(x.updateTable.name);
		if (x.updateTable.alias != null) {
			buffer.append(" ");
			buffer.append(x.updateTable.alias);
		}

		buffer.append(" SET ");

		boolean flag = false;
		for (Object updateItem : x.updateList) {
			AbstractUpdateItem item = (AbstractUpdateItem) updateItem;
			if (flag) {
				buffer.append(", ");
			}
			formateUpdateItem(item);
			flag = true;
		}

		if (x.tableSource != null) {
			throw new FormaterException("not support");
		}

		if (x.condition != null) {
			buffer.append(" WHERE ");
			formatExpr(x.condition);
		}
	}

	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		// An update whose first item is a subquery item with hints uses the updatable-view form;
		// any other update uses formatUpdateStmt_old.
		if (update.updateList.get(0) instanceof SubQueryUpdateItem) {
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) update.updateList.get(0);
			if (queryItem.subQuery != null) {
				if (!queryItem.subQuery.getHints().isEmpty()) {
					formatUpdateStmt_New(stmt);
					return;
				}
			}
		}
		formatUpdateStmt_old(stmt);
	}

	private void formatUpdateStmt_New(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		if (update.updateList.get(0) instanceof SubQueryUpdateItem) {
			// aliases for the new values (T) and the target columns (V) in the updatable view
			String tPrefix = "KSQL_T_";
			String vPrefix = "KSQL_V_";
			buffer.append("UPDATE ");
			buffer.append(getHints().formatHints(update.getHints(), update));
			
			buffer.append("(");
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) update.updateList.get(0);
			// The subquery is rewritten in place first, adding the target table, the update
			// condition, the hint and the target columns, and then formatted inside the
			// parentheses.
			formatSelectForUpdate(queryItem.subQuery, update, queryItem, tPrefix, vPrefix);

			formatSelectBase(queryItem.subQuery);

			buffer.append(") SET ");

			// Each target column pairs the view column KSQL_V_i with the new value KSQL_T_i, e.g.
			// two columns give "SET KSQL_V_0=KSQL_T_0, KSQL_V_1=KSQL_T_1". Only the first item's
			// column list is read.
			List cols = queryItem.columnList;
			for (int i = 0; i < cols.size(); i++) {
				buffer.append(i > 0 ? ", " : "");
				buffer.append(vPrefix).append(i).append("=").append(tPrefix).append(i);
			}
		} else {
			// When the first item is not a subquery item, a plain UPDATE ... SET name = expr list
			// is written; each item must then be a SqlUpdateItem.
			buffer.append("UPDATE ");

			buffer.append(getHints().formatHints(update.getHints(), update));

			buffer.append(update.updateTable.name);

			if (update.updateTable.alias != null) {
				buffer.append(" ");
				buffer.append(update.updateTable.alias);
			}

			buffer.append(" SET ");

			boolean flag = false;
			for (Object updateItem : update.updateList) {
				buffer.append(flag ? ", " : "");
				SqlUpdateItem item = (SqlUpdateItem) updateItem;
				buffer.append(item.name);
				buffer.append(" = ");
				formatExpr(item.expr);
				flag = true;
			}

			// A FROM table source on the update is rejected, after the SET list has been written.
			if (update.tableSource != null) {
				throw new FormaterException("not support");
			}

			if (update.condition != null) {
				buffer.append(" WHERE ");
				formatExpr(update.condition);
			}
		}
	}

	/**
	 * Turns the value subquery into a view that holds both new values and target columns, so the
	 * outer UPDATE can set one from the other. Union branches are each rewritten the same way.
	 */
	private void formatSelectForUpdate(SqlSelectBase select, SqlUpdate update, SubQueryUpdateItem queryItem, String tPrefix, String vPrefix) {
		if (select instanceof SqlSelect) {
			SqlSelect sSelect = (SqlSelect) select;
			// The update table is added only when no plain source in the subquery matches its name
			// and alias; with no source it becomes the only source, otherwise a join of type 4 is
			// built with it on the left.
			boolean tableSourceExist = tableSourceExist(select, update.updateTable.name, update.updateTable.alias);
			if (!tableSourceExist) {
				if (sSelect.tableSource == null) {
					sSelect.tableSource = update.updateTable;
				} else {
					if (update.updateTable != null) {
						SqlJoinedTableSource sjts = new SqlJoinedTableSource();
						sjts.joinType = 4;
						sjts.left = update.updateTable;
						sjts.right = sSelect.tableSource;
						sSelect.tableSource = sjts;
					}
				}
			}
			// The update's WHERE condition is moved into the subquery, combined with any existing
			// condition under operator code 7.
			if (update.condition != null) {
				if (sSelect.condition == null) {
					sSelect.condition = update.condition;
				} else {
					SqlBinaryOpExpr opExpr = new SqlBinaryOpExpr();
					opExpr.operator = 7;
					opExpr.left = sSelect.condition;
					opExpr.right = update.condition;
					sSelect.condition = opExpr;
				}
			}
			// BYPASS_UJVC is put first in the subquery's hint list.
			sSelect.getHints().add(0, new KHint("BYPASS_UJVC"));
			// Existing select-item aliases are overwritten with KSQL_T_0, KSQL_T_1, ... by
			// position, so the SET list can name them.
			for (int i = 0; i < sSelect.selectList.size(); i++) {
				SqlSelectItem item = (SqlSelectItem) sSelect.selectList.get(i);
				item.alias = tPrefix + i;
			}

			// Target columns are qualified by the update alias, or by the table name when the
			// alias is null or blank.
			String name = update.updateTable.alias;
			if (name == null || name.trim().length() == 0) {
				name = update.updateTable.name;
			}
			for (int i = 0; i < queryItem.columnList.size(); i++) {
				SqlSelectItem item = new SqlSelectItem();
				item.alias = vPrefix + i;
				SqlBinaryOpExpr expr = new SqlBinaryOpExpr();
				// Each target column is added as a qualifier-column pair under operator code 20,
				// aliased KSQL_V_i to match the SET list.
				expr.operator = 20;
				expr.left = new SqlIdentifierExpr(name);
				expr.right = new SqlIdentifierExpr((String) queryItem.columnList.get(i));
				item.expr = expr;
				sSelect.selectList.add(item);
			}
		} else if (select instanceof SqlUnionSelect) {
			SqlUnionSelect unionSelect = (SqlUnionSelect) select;
			formatSelectForUpdate(unionSelect.left, update, queryItem, tPrefix, vPrefix);
			formatSelectForUpdate(unionSelect.right, update, queryItem, tPrefix, vPrefix);
		}
	}

	/**
	 * A union matches when either branch contains the table; other select kinds never match.
	 */
	private boolean tableSourceExist(SqlSelectBase select, String name, String alais) {
		if (select instanceof SqlSelect) {
			SqlSelect sSelect = (SqlSelect) select;
			return tableSourceExist(sSelect.tableSource, name, alais);
		} else if (select instanceof SqlUnionSelect) {
			SqlUnionSelect unionSelect = (SqlUnionSelect) select;
			if (tableSourceExist(unionSelect.left, name, alais)) {
				return true;
			}
			return tableSourceExist(unionSelect.right, name, alais);
		}
		return false;
	}

	/**
	 * With no alias the source must also have no alias; with an alias, aliases must be equal
	 * (case-sensitive). Names are compared ignoring case in both cases, and joins are searched on
	 * both sides; subquery sources never match.
	 */
	private boolean tableSourceExist(SqlTableSourceBase selectBase, String name, String alais) {
		if (selectBase instanceof SqlTableSource) {
			SqlTableSource ts = (SqlTableSource) selectBase;
			if (alais == null) {
				return ts.alias == null && name.equalsIgnoreCase(ts.name);
			} else {
				return alais.equals(ts.alias) && name.equalsIgnoreCase(ts.name);
			}
		} else if (selectBase instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource ts = (SqlJoinedTableSource) selectBase;
			if (tableSourceExist(ts.left, name, alais)) {
				return true;
			}
			return tableSourceExist(ts.right, name, alais);
		}
		return false;
	}

	/**
	 * Writes UPDATE table [alias] SET items through formateUpdateItem, then the update's own
	 * WHERE.
	 */
	private void formatUpdateStmt_old(SqlUpdateStmt stmt) throws FormaterException {

		SqlUpdate update = stmt.update;

		buffer.append("UPDATE ");
		buffer.append(update.updateTable.name);
		if (update.updateTable.alias != null) {
			buffer.append(" ");
			buffer.append(update.updateTable.alias);
		}
		buffer.append(" SET ");

		boolean flag = false;
		for (Iterator it = update.updateList.iterator(); it.hasNext();) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem) it.next();
			if (flag) {
				buffer.append(", ");
			}
			formateUpdateItem(abstract_item);
			flag = true;
		}
		if (update.tableSource != null) {
			throw new FormaterException("not support");
		}
		boolean isWhere = false;

		if (update.condition != null) {
			isWhere = true;
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}

		// Unless the NOT_GEN_EXISTS hint is present, each subquery item adds an EXISTS(subquery)
		// condition, so only rows for which that subquery returns a row are updated.
		if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
			Iterator iter1 = update.updateList.iterator();
			for (; iter1.hasNext();) {
				AbstractUpdateItem updateItem = (AbstractUpdateItem) iter1.next();
				if (updateItem instanceof SubQueryUpdateItem) {
					if (isWhere) {
						buffer.append(" AND ");
					} else {
						buffer.append(" WHERE ");
						isWhere = true;
					}

					buffer.append("EXISTS (");
					formatSelectBase(((SubQueryUpdateItem) updateItem).subQuery);
					buffer.append(")");
				}
			}
		}
	}

	/**
	 * Writes a declare section only when declarations exist, then begin, one statement per line
	 * ending with ';', and end;.
	 */
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {

		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			buffer.append("declare\n");

			int decItemSize = stmt.declItemList.size();

			for (int i = 0; i < decItemSize; ++i) {
				SqlBlockStmt.DeclItem decl = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (decl instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem declVarItem = (SqlBlockStmt.DeclVarItem) decl;

					String varname = declVarItem.name;
					// A leading '@' on a variable name is dropped, e.g. @cnt becomes cnt.
					if ((varname != null) && (varname.length() > 0) && (varname.charAt(0) == '@')) {
						varname = varname.substring(1);
						buffer.append(varname);
					} else {
						buffer.append(varname);
					}

					buffer.append(" ");
					// Variable types follow the column mapping with some differences: NCHAR and
					// NVARCHAR map to CHAR and VARCHAR2 without doubled lengths, INT and SMALLINT
					// to bare NUMBER, CLOB to NCLOB and RAW is written without a length.
					if (declVarItem.dataType.equalsIgnoreCase("CHAR")) {
						buffer.append("CHAR (");
						buffer.append(declVarItem.length);
						buffer.append(")");
					} else if (declVarItem.dataType.equalsIgnoreCase("VARCHAR")) {
						buffer.append("VARCHAR2 (");
						buffer.append(declVarItem.length);
						buffer.append(")");
					} else if (declVarItem.dataType.equalsIgnoreCase("VARCHAR2")) {
						buffer.append("VARCHAR2 (");
						buffer.append(declVarItem.length);
						buffer.append(")");
					} else if (declVarItem.dataType.equalsIgnoreCase("NCHAR")) {
						buffer.append("CHAR (");
						buffer.append(declVarItem.length);
						buffer.append(")");
					} else if (declVarItem.dataType.equalsIgnoreCase("NVARCHAR")) {
						buffer.append("VARCHAR2 (");
						buffer.append(declVarItem.length);
						buffer.append(")");
					} else if (declVarItem.dataType.equalsIgnoreCase("VARCHAR2")) {
						buffer.append("VARCHAR2 (");
						buffer.append(declVarItem.length);
						buffer.append(")");
					} else if ((declVarItem.dataType.equalsIgnoreCase("NUMBER"))
							|| (declVarItem.dataType.equalsIgnoreCase("DECIMAL"))) {
						if (declVarItem.precision >= 0) {
							buffer.append("NUMBER (");
							buffer.append(declVarItem.precision);
							buffer.append(", ");
							buffer.append(declVarItem.scale);
							buffer.append(")");
						} else {
							buffer.append("NUMBER");
						}
					} else if ((declVarItem.dataType.equalsIgnoreCase("INT"))
							|| (declVarItem.dataType.equalsIgnoreCase("INTEGER"))) {
						buffer.append("NUMBER");
					} else if (declVarItem.dataType.equalsIgnoreCase("SMALLINT")) {
						buffer.append("NUMBER");
					} else if ((declVarItem.dataType.equalsIgnoreCase("DATETIME"))
							|| (declVarItem.dataType.equalsIgnoreCase("DATE"))) {
						buffer.append("TIMESTAMP");
					} else if (declVarItem.dataType.equalsIgnoreCase("LONG")) {
						buffer.append("LONG");
					} else if ((declVarItem.dataType.equalsIgnoreCase("RAW"))
							|| (declVarItem.dataType.equalsIgnoreCase("BINARY"))) {
						buffer.append("RAW");
					} else if ((declVarItem.dataType.equalsIgnoreCase("LONG RAW"))
							|| (declVarItem.dataType.equalsIgnoreCase("VARBINARY"))) {
						buffer.append("LONG RAW");
					} else if (declVarItem.dataType.equalsIgnoreCase("ROWID")) {
						buffer.append("ROWID");
					} else if (declVarItem.dataType.equalsIgnoreCase("BLOB")) {
						buffer.append("BLOB");
					} else if (declVarItem.dataType.equalsIgnoreCase("CLOB")) {
						buffer.append("NCLOB");
					} else if (declVarItem.dataType.equalsIgnoreCase("NCLOB")) {
						buffer.append("NCLOB");
					} else if (declVarItem.dataType.equalsIgnoreCase("BFILE")) {
						buffer.append("BFILE");
					} else if (declVarItem.dataType.equalsIgnoreCase("UROWID")) {
						buffer.append("UROWID");
					} else if (declVarItem.dataType.equalsIgnoreCase("FLOAT")) {
						if (declVarItem.length != 0) {
							buffer.append("FLOAT (");
							buffer.append(declVarItem.length);
							buffer.append(")");
						} else {
							buffer.append("FLOAT");
						}
					} else {
						// Unmatched types abort with the variable name and type in the message.
						throw new FormaterException("not support datatype" + ", column name is '" + declVarItem.name
								+ "' datatype is '" + declVarItem.dataType + "'");
					}

					if (declVarItem.defaultValueExpr != null) {
						// Initial values use :=, e.g. "cnt NUMBER := 0;".
						buffer.append(" := ");
						formatExpr(declVarItem.defaultValueExpr);
					}
					buffer.append(";\n");
				} else if (decl instanceof SqlBlockStmt.DeclCurItem) {
					SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) decl;

					// Cursors are declared as "CURSOR name IS select;", also with a leading '@'
					// removed.
					buffer.append("CURSOR ");

					String name = curItem.name;

					if (name != null && name.length() > 0 && name.charAt(0) == '@') {
						name = name.substring(1);
						buffer.append(name);
					} else {
						buffer.append(name);
					}

					buffer.append(" IS ");

					formatSelectBase(curItem.select);
					buffer.append(";\n");
				} else {
					throw new FormaterException("not support statement:" + decl);
				}

			}
		}
		int size = 0;
		buffer.append("begin\n");

		size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			// Block statements go through formatStmt(block, ...), so loops and continue statements
			// can keep their counters in the block's attributes.
			formatStmt(stmt, itemStmt);
			buffer.append(";\n");
		}
		buffer.append("end;");
	}

	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
		// Assignments use :=; a variable reference on the left loses its '@' through formatVarRef.
		formatExpr(stmt.variant);
		buffer.append(" := ");
		formatExpr(stmt.value);
	}

	protected void formatVarRef(SqlVarRefExpr expr) throws FormaterException {
		String name = expr.text;
		// A leading '@' is removed, e.g. @total becomes total.
		if ((name != null) && (name.length() > 0) && (name.charAt(0) == '@')) {
			name = name.substring(1);
			buffer.append(name);
		} else {
			buffer.append(expr.text);
		}
	}

	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		// An IF outside a block has no loop counters, so formatStmt passes a null block.
		formatIfStmt((SqlBlockStmt) null, stmt);
	}

	protected void formatIfStmt(SqlBlockStmt block, SqlIfStmt stmt) throws FormaterException {
		// An EXISTS condition counts matching rows into a local CNT: the subquery's select list is
		// replaced with COUNT(*) ... INTO CNT, then NOT EXISTS tests CNT = 0 and EXISTS tests CNT
		// > 0.
		if (stmt.condition instanceof SqlExistsExpr) {
			SqlExistsExpr existExpr = (SqlExistsExpr) stmt.condition;
			buffer.append("DECLARE CNT PLS_INTEGER;\n");
			buffer.append("BEGIN\n");
			formatIFExistSelectBase(existExpr.subQuery);
			buffer.append(";\n");
			if (existExpr.not) {
				buffer.append("IF CNT = 0 THEN\n");
			} else {
				buffer.append("IF CNT > 0 THEN\n");
			}
			for (int i = 0; i < stmt.trueStmtList.size(); i++) {
				// Each branch statement runs through EXECUTE IMMEDIATE '...'; isScriptContext is
				// set while it is formatted, and handleComma rewrites only the text from pos
				// onward, the statement's own output.
				buffer.append("EXECUTE IMMEDIATE '");
				context.put("isScriptContext", "1");
				int pos = buffer.length();
				SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
				formatStmt(block, itemStmt);
				buffer = handleComma(buffer, pos);
				buffer.append("';\n");
				context.put("isScriptContext", null);
			}

			int falseListCount = stmt.falseStmtList.size();
			if (falseListCount > 0) {
				buffer.append("ELSE\n");
				for (int i = 0; i < falseListCount; i++) {
					buffer.append("EXECUTE IMMEDIATE '");
					context.put("isScriptContext", "1");
					int pos = buffer.length();
					SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
					formatStmt(block, itemStmt);
					buffer = handleComma(buffer, pos);
					buffer.append("';\n");
					context.put("isScriptContext", null);
				}

			}

			buffer.append("END IF;\n");
			buffer.append("END;");
		} else {
			// Other conditions use an inline IF; branch statements are still wrapped in EXECUTE
			// IMMEDIATE, but without the isScriptContext flag or handleComma.
			buffer.append("DECLARE\n");
			buffer.append("BEGIN\n");
			buffer.append("IF ");
			formatExpr(stmt.condition);
			buffer.append(" THEN\n");
			for (int i = 0; i < stmt.trueStmtList.size(); i++) {
				buffer.append(" EXECUTE IMMEDIATE '");

				SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
				formatStmt(block, itemStmt);
				buffer.append("';\n");
			}

			// A null false list is allowed here, while the EXISTS path reads its size directly.
			if ((stmt.falseStmtList != null) && (stmt.falseStmtList.size() > 0)) {
				buffer.append("ELSE\n");
				for (int i = 0; i < stmt.falseStmtList.size(); i++) {
					buffer.append(" EXECUTE IMMEDIATE '");

					SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
					formatStmt(block, itemStmt);
					buffer.append("';\n");
				}
			}
			buffer.append("END IF;\n");
			buffer.append("END;\n");
		}
	}

	/**
	 * A WHILE outside a block gets no counter, so its label contains "null".
	 */
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		formatWhileStmt((SqlBlockStmt) null, stmt);
	}

	protected void formatWhileStmt(SqlBlockStmt block, SqlWhileStmt stmt) throws FormaterException {
		// LOOP_COUNT numbers loops per block from 0; CURRENT_LOOP_COUNT marks the innermost open
		// loop so formatContinueStmt can find its label.
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");

			if (loopCount == null) {
				loopCount = new Integer(0);
			} else {
				loopCount = new Integer(loopCount.intValue() + 1);
			}

			attrs.put("LOOP_COUNT", loopCount);
			attrs.put("CURRENT_LOOP_COUNT", loopCount);
		}

		String loopName = new StringBuilder().append("ksql_loop_").append(loopCount).toString();

		buffer.append("while ");

		formatExpr(stmt.condition);

		buffer.append(" loop\n");
		// The body is wrapped in begin ... end; so the label ksql_loop_N_end can sit after it,
		// followed by NULL; a continue jumps there and the next iteration starts.
		buffer.append("begin\n");
		int size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(block, itemStmt);
			buffer.append(";\n");
		}
		buffer.append("end;\n");
		buffer.append("<<");
		buffer.append(loopName);
		buffer.append("_end>>\n");
		buffer.append("NULL;\n");

		buffer.append("end loop");

		// After the loop only CURRENT_LOOP_COUNT is lowered; LOOP_COUNT keeps its value, so two
		// loops in a row get numbers 0 and 1.
		if (block != null) {
			Map attrs1 = block.extendedAttributes();
			loopCount = (Integer) attrs1.get("LOOP_COUNT");

			if (loopCount != null) {
				loopCount = loopCount.intValue() - 1;
				attrs1.put("CURRENT_LOOP_COUNT", loopCount);
			}
		}
	}

	protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
		// Deallocation writes only a line comment, so no statement is run for it.
		buffer.append("-- skip deallocate");
	}

	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		// CLOSE and OPEN write the cursor name as stored, without removing a leading '@'.
		buffer.append("CLOSE ");
		buffer.append(stmt.curName);
	}

	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		buffer.append("OPEN ");
		buffer.append(stmt.curName);
	}

	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
		// A cursor loop outside a block uses a null block and no loop counter.
		formatCursorLoopStmt((SqlBlockStmt) null, stmt);
	}

	protected void formatCursorLoopStmt(SqlBlockStmt block, SqlCursorLoopStmt stmt) throws FormaterException {
		// The loop counters are updated as in formatWhileStmt, although no end label is written
		// for this loop.
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");

			if (loopCount == null) {
				loopCount = new Integer(0);
			} else {
				loopCount = new Integer(loopCount.intValue() + 1);
			}

			attrs.put("LOOP_COUNT", loopCount);
			attrs.put("CURRENT_LOOP_COUNT", loopCount);
		}

		String curName = stmt.curName;
		if ((curName != null) && (curName.length() > 0) && (curName.charAt(0) == '@'))
			curName = curName.substring(1);

		// The expansion opens the cursor, loops over fetches into the target list, runs the body,
		// then closes the cursor.
		buffer.append("open ");
		buffer.append(curName);
		buffer.append(";\n");

		buffer.append("loop\n");
		buffer.append("fetch ");
		buffer.append(curName);
		buffer.append(" into ");
		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				buffer.append(", ");
			}
			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		buffer.append(";\n");

		// The exit test follows the fetch, so the body does not run after the fetch that finds
		// no row.
		buffer.append("exit when ");

		buffer.append(curName);
		buffer.append("%notfound;\n");

		int size1 = stmt.stmtList.size();
		for (int i = 0; i < size1; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			// Body statements go through the block-aware formatStmt so nested loops and continues
			// see the counters.
			formatStmt(block, itemStmt);

			buffer.append(";\n");
		}

		buffer.append("end loop;\n");

		buffer.append("close ");
		buffer.append(curName);

		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");

			if (loopCount != null) {
				loopCount = new Integer(loopCount.intValue() - 1);
				attrs.put("CURRENT_LOOP_COUNT", loopCount);
			}
		}
	}

	/**
	 * Writes "fetch cur into a, b", removing a leading '@' from the cursor name.
	 */
	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		buffer.append("fetch ");
		String curName = stmt.curName;
		if ((curName != null) && (curName.length() > 0) && (curName.charAt(0) == '@'))
			curName = curName.substring(1);
		buffer.append(curName);

		buffer.append(" into ");
		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				buffer.append(", ");
			}
			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
	}

	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		// BREAK becomes exit, which leaves the innermost loop.
		buffer.append("exit");
	}

	protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
		// A CONTINUE outside a block cannot find its loop label, so it is rejected.
		throw new FormaterException("not support format continue statement");
	}

	/**
	 * CONTINUE jumps to the end label of the innermost open loop, e.g. goto ksql_loop_0_end; with
	 * no block or no open loop it throws.
	 */
	protected void formatContinueStmt(SqlBlockStmt block, SqlContinueStmt stmt) throws FormaterException {
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("CURRENT_LOOP_COUNT");
		}

		if (loopCount == null) {
			throw new FormaterException("Fatal Error.");
		}

		String loopName = new StringBuilder().append("ksql_loop_").append(loopCount).toString();

		buffer.append("goto ");
		buffer.append(loopName);
		buffer.append("_end");
	}

	/**
	 * Routes the four statement kinds that need the block's loop counters; every other statement
	 * goes to the single-argument formatStmt without the block.
	 */
	protected void formatStmt(SqlBlockStmt block, SqlStmt stmt) throws FormaterException {
		if (stmt instanceof SqlIfStmt) {
			formatIfStmt(block, (SqlIfStmt) stmt);
		} else if (stmt instanceof SqlWhileStmt) {
			formatWhileStmt(block, (SqlWhileStmt) stmt);
		} else if (stmt instanceof SqlCursorLoopStmt) {
			formatCursorLoopStmt(block, (SqlCursorLoopStmt) stmt);
		} else if (stmt instanceof SqlContinueStmt) {
			formatContinueStmt(block, (SqlContinueStmt) stmt);
		} else {
			formatStmt(stmt);
		}
	}

	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		throw new FormaterException("not support format goto statement");
	}

	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		throw new FormaterException("not support format label statement");
	}

	/**
	 * Public static settings shared by every instance: "true" in enableKsqlSplitIDSIN together
	 * with idsizefortemtable decides the IN-list chunk size in formatInListExpr.
	 */
	public static String enableKsqlSplitIDSIN = "false";
	public static int idsizefortemtable = 500;

	/**
	 * Long IN lists are split into chunks; chunks are joined with OR for IN and AND for NOT IN,
	 * and the left expression is repeated for each chunk.
	 */
	protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
		buffer.append("(");
		formatExpr(expr.expr);
		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}

		Iterator iter = expr.targetList.iterator();
		boolean flag = false;

		int j = 1;
		// The default limit is 1000; with the flag "true" it becomes 10000000, unless
		// idsizefortemtable is above 1000, which keeps 1000.
		int maxSize = 1000;
		if ("true".equals(enableKsqlSplitIDSIN)) {
			maxSize = 10000000;
			if (idsizefortemtable > 1000) {
				maxSize = 1000;
			}
		}

		while (iter.hasNext()) {
			SqlExpr item = (SqlExpr) iter.next();
			// j starts at 1 and the item at j == maxSize opens a new chunk, so each chunk holds
			// maxSize - 1 items; 2500 ids with limit 1000 give chunks of 999, 999 and 502.
			if (j < maxSize) {
				if (flag) {
					buffer.append(", ");
				}
				formatExpr(item);
				flag = true;
			} else {
				if (expr.not) {
					buffer.append(") AND ");
				} else {
					buffer.append(") OR ");
				}
				formatExpr(expr.expr);

				if (expr.not) {
					buffer.append(" NOT IN (");
				} else {
					buffer.append(" IN (");
				}
				formatExpr(item);
				flag = true;
				j = 1;
			}
			j++;
		}

		// The first ")" closes the last chunk's list and the second the outer parentheses that
		// keep the OR chain grouped.
		buffer.append(")");
		buffer.append(")");
	}

	/**
	 * DM SQL formatter: translates expressions, identifiers, literals and the
	 * INSERT and DROP TABLE statements into DM-compatible SQL text.
	 */
    @Override
    public void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
        // Dispatches on the node class; a null node throws IllegalArgumentException, and only
        // binary operators receive appendBrace.
        if (expr == null)
            throw new IllegalArgumentException("expr is null");

        if (expr instanceof SqlAllColumnExpr) {
            buffer.append("*");
        } else if (expr instanceof SqlIdentifierExpr) {
            formatIdentifierExpr(expr);
        } else if (expr instanceof SqlIntExpr) {
            // Numeric literals are written from their source text, so their format is kept as
            // written.
            buffer.append(((SqlIntExpr) expr).text);
        } else if (expr instanceof SqlLongExpr) {
            buffer.append(((SqlLongExpr) expr).text);
        } else if (expr instanceof SqlDoubleExpr) {
            buffer.append(((SqlDoubleExpr) expr).text);
        } else if (expr instanceof SqlBinaryOpExpr) {
            formatBinaryOpExpr((SqlBinaryOpExpr) expr, appendBrace);
        } else if (expr instanceof SqlMethodInvokeExpr) {
            formatMethodInvokeExpr((SqlMethodInvokeExpr) expr);
        } else if (expr instanceof SqlAggregateExpr) {
            formatAggregateExprExpr((SqlAggregateExpr) expr);
        } else if (expr instanceof SqlCharExpr) {
            formatChar((SqlCharExpr) expr);
        } else if (expr instanceof SqlNCharExpr) {
            formatNChar((SqlNCharExpr) expr);
        } else if (expr instanceof SqlVarRefExpr) {
            formatVarRef((SqlVarRefExpr) expr);
        } else if (expr instanceof SqlCaseExpr) {
            formatCaseExpr((SqlCaseExpr) expr);
        } else if (expr instanceof SqlInListExpr) {
            formatInListExpr((SqlInListExpr) expr);
        } else if (expr instanceof SqlExistsExpr) {
            formatExiststExpr((SqlExistsExpr) expr);
        } else if (expr instanceof SqlInSubQueryExpr) {
            formatInSubQueryExpr((SqlInSubQueryExpr) expr);
        } else if (expr instanceof SqlAllExpr) {
            formatAllExpr((SqlAllExpr) expr);
        } else if (expr instanceof SqlBetweenExpr) {
            formatBetweenExpr((SqlBetweenExpr) expr);
        } else if (expr instanceof SqlAnyExpr) {
            formatAnyExpr((SqlAnyExpr) expr);
        } else if (expr instanceof SqlSomeExpr) {
            formatSomeExpr((SqlSomeExpr) expr);
        } else if (expr instanceof SqlNullExpr) {
            buffer.append("NULL");
        } else if (expr instanceof SqlDateTimeExpr) {
            formatDateTimeExpr((SqlDateTimeExpr) expr);
        } else if (expr instanceof QueryExpr) {
            formatQueryExpr((QueryExpr) expr);
        } else if (expr instanceof SqlPriorIdentifierExpr) {
            formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
        } else if (expr instanceof SqlNotExpr) {
            formatNotExpr((SqlNotExpr) expr);
        } else if(expr.type==28) {
        	// identity field
        	formatIdentityExpr(expr);
        } else {
            // Node classes not handled here abort formatting.
            throw new FormaterException("Not support " + expr);
        }

    }

	// Emits a sequence for the identity column once and references its next value.
	protected void formatIdentityExpr(SqlExpr expr) {
    	// CREATE SEQUENCE is inserted at position 0, ahead of all text written so far, and this
    	// expression becomes name.Nextval. Once "Identity" is set, a later identity expression in
    	// the same format call writes nothing.
    	if(context.get("Identity")==null) {
			SqlIdentityExpr ie = (SqlIdentityExpr)expr;
    		context.put("Identity", "1|"+ie.name);
			StringBuilder b = new StringBuilder();
			b.append("CREATE SEQUENCE ");
			b.append(ie.name);
			b.append(";\n");
			buffer.insert(0, b.toString());
			buffer.append(ie.name);
			buffer.append(".Nextval");
    	}
	}

    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
		// Maps KSQL metadata pseudo-columns to catalog column names, e.g. the KSQL_CREATETIME
		// token becomes CREATE_TIME, matching the user-tables subquery in formatTableSource; other
		// identifiers are written unchanged.
		String ident = ((SqlIdentifierExpr)expr).value;
		if(ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
			ident = "COLUMN_NAME";
		else if(ident.equalsIgnoreCase(Token.INDNAME.value))
			ident = "INDEX_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
			ident = "TABLE_NAME";
		else if(ident.equalsIgnoreCase(Token.TABNAME.value))
			ident = "TABLE_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value))
			ident = "CREATE_TIME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
			ident = "CONSTRAINT_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
			ident = "TABLE_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
			ident = "CONSTRAINT_TYPE";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
			ident = "DATA_DEFAULT";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
			ident = "NULLABLE";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
			ident = "DATA_TYPE";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
			ident = "DATA_LENGTH";
		
		buffer.append(ident);

	}

	@Override
	protected void formatIdentity(SqlExpr stmt) {
		
	}
	
	@Override
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		// The four constraint-type tokens become the single-letter codes stored in
		// CONSTRAINT_TYPE, so comparisons against that column match.
		String text = expr.text;
		if(text.equalsIgnoreCase(Token.KSQL_CT_P.value))
			text = "P"; //Primary key
		else if(text.equalsIgnoreCase(Token.KSQL_CT_F.value))
			text = "R";//Foreign key - REFERENTIAL
		else if(text.equalsIgnoreCase(Token.KSQL_CT_U.value))
			text = "U";//Unique key
		else if(text.equalsIgnoreCase(Token.KSQL_CT_C.value))
			text = "C";//Check constraint
		buffer.append("'");
		// The text goes between quotes as stored, upper-cased only while an equality or LIKE has
		// set the toUpperCase flag.
		if(context.get("toUpperCase")!=null)
			buffer.append(text.toUpperCase());
		else
			buffer.append(text);
		buffer.append("'");
	}

	protected void formatIFExistSelectBase(SqlSelectBase selectBase) throws FormaterException {
		if(selectBase instanceof SqlSelect) {
			SqlSelect ss = (SqlSelect)selectBase;
			// The select list is cleared and replaced in the tree by COUNT(*) with alias "FCOUNT
			// INTO CNT", so formatSelect writes "SELECT COUNT(*) FCOUNT INTO CNT FROM ...". Unions
			// throw NotSupportedException.
			ss.selectList.clear();
			SqlAggregateExpr ae =  new SqlAggregateExpr("COUNT");
			ae.paramList.add(new SqlAllColumnExpr());
			ss.selectList.add(new SqlSelectItem(ae,"FCOUNT INTO CNT"));
			formatSelect(ss);
		}else
			throw new NotSupportedException("Not support SQL Statement :"+selectBase);
		
	}
	
	@Override
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		Object tmp = null;
		SqlExpr expr = null;
		SqlInsert insert = (SqlInsert)stmt.insert;
		buffer.append((new StringBuilder("INSERT ")).toString());
		// Hints, when the list exists, are written between INSERT and INTO.
		if(insert.getHints() != null){
			getHints().formatHints(insert.getHints(), insert, buffer);
			buffer.append("INTO ");
		}else{
			buffer.append("INTO ");
		}
		buffer.append(insert.tableName);
		// Column names may be identifiers or plain strings; any other element throws. An empty
		// list writes no column list.
		if(!insert.columnList.isEmpty()){
			buffer.append(" (");
			boolean first = false;
			for(Iterator iterator = insert.columnList.iterator(); iterator.hasNext();)
			{
				if(first)
					buffer.append(", ");
				tmp = iterator.next();
				if(tmp instanceof SqlIdentifierExpr)
				{
					SqlIdentifierExpr ie = (SqlIdentifierExpr)tmp;
					buffer.append(ie.value);
				} else
				{
					if(!(tmp instanceof String))
						throw new FormaterException((new StringBuilder("unexpect expression: '")).append(tmp).append("'").toString());
					buffer.append((String)tmp);
				}
				first = true;
			}

			buffer.append(")");
		}
		// A non-empty value list gives VALUES (...), e.g. INSERT INTO T (a, b) VALUES (1, 'x');
		// otherwise the insert's subquery follows, as in INSERT INTO T SELECT ....
		if(insert.valueList.size() != 0){
			buffer.append(" VALUES (");
			boolean first = false;
			for(Iterator iterator = insert.valueList.iterator(); iterator.hasNext();){
				if(first)
					buffer.append(", ");
				expr = (SqlExpr)iterator.next();
				formatExpr(expr);
				first = true;
			}

			buffer.append(")");
		}else{
			buffer.append(" ");
			formatSelectBase(stmt.insert.subQuery);
		}
	}

	@Override
	protected void formatDropTableStmt(SqlDropTableStmt stmt) throws FormaterException {
		buffer.append("DROP TABLE ");
		// The table name goes through the inherited formatTableName before being written.
		buffer.append(formatTableName(stmt.tableName));
	}
}
