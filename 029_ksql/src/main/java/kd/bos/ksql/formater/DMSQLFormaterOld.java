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

/**
 * This formater writes DDL with VARCHAR2, NUMBER and TABLESPACE, runs procedures with CALL, and
 * wraps statement lists in BEGIN ... END. DMHints supplies the delete hints.
 */
public class DMSQLFormaterOld extends SQLFormater {
	public DMSQLFormaterOld(StringBuilder sb) {
		super(sb);
		// Index, table, constraint and column names are limited to 30 characters, and a table to
		// 1000 columns.
		max_length_of_index_name = 30;
		max_length_of_table_name = 30;
		max_length_of_constraint_name = 30;
		max_length_of_column_name = 30;

		max_length_of_column_count = 1000;
		max_length_of_row_size = -1;
	}

	public DMSQLFormaterOld() {
		this(null);
	}

	public DMHints getHints() {
		return DMHints.getInstance();
	}

	@Override
	protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
		buffer.append("N");
		buffer.append("'");
		buffer.append(expr.text);
		buffer.append("'");
	}

	@Override
	protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
		buffer.append("CALL ");
		buffer.append(stmt.processName);

		// With no parameters no parentheses are written, giving just CALL name.
		if (stmt.paramList.size() != 0) {
			buffer.append(" (");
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

		// context is cleared on every call because column formatting can store entries such as
		// "Identity" in it.
		context.clear();

		boolean appendOpenFlag = false;

		// Only lists with more than one statement are wrapped in BEGIN ... END; a single statement
		// is written bare.
		if (stmtList.size() > 1) {
			appendOpenFlag = true;
			buffer.append("BEGIN\n");
		}

		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				// A separator is added only when the previous statement did not already end in
				// ';', so no ";;" appears.
				if (buffer.charAt(buffer.length() - 1) != ';') {
					buffer.append(";");
				}
				buffer.append("\n");
			}

			SqlStmt stmt = (SqlStmt) iterator.next();
			// Inside a BEGIN block each SELECT is opened into a cursor bound to a positional
			// parameter, so its rows can be returned.
			if (appendOpenFlag && (stmt instanceof SqlSelectStmt)) {
				buffer.append("OPEN ? FOR ");
			}
			formatStmt(stmt);

			flag = true;
		}

		// This closes the block with exactly one ';' before END; whether or not the last statement
		// ended with one.
		if (stmtList.size() > 1) {
			if (buffer.charAt(buffer.length() - 1) != ';') {
				buffer.append(";\nEND;");
			} else {
				buffer.append("\nEND;");
			}
		}

		return buffer.toString();
	}

	@Override
	protected void formatHintForDelete(SqlDeleteStmt stmt) throws FormaterException {
		// Hints attached to the delete target are rendered by the shared DMHints instance.
		buffer.append(getHints().formatHints(stmt.delete.getHints(), stmt.delete));
	}

	@Override
	protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
		String sql = "SELECT TABLE_NAME FROM USER_TABLES ORDER BY TABLE_NAME";
		buffer.append(sql);
	}

	@Override
	protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
		String sql = "SELECT COLUMN_NAME, DATA_TYPE, DEFAULT_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, TABLE_NAME FROM USER_TAB_COLUMNS ";
		if ((stmt.tableName != null) && (stmt.tableName.length() != 0)) {
			// Quotes in the table name are doubled so it stays one literal: O'X becomes 'O''X'.
			sql = sql + "WHERE TABLE_NAME = '" + stmt.tableName.replace("'", "''") + "' ";
		}
		sql = sql + " ORDER BY COLUMN_ID";
		buffer.append(sql);
	}

	protected void formatAlterTableStmtOld(SqlAlterTableStmt stmt) throws FormaterException {
		buffer.append("ALTER TABLE ");
		buffer.append(stmt.tableName);

		if ((stmt.item instanceof SqlAlterTableAddItem)) {
			SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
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

			iterator = addColumnDefItem.constraintItemList.iterator();
			flag = false;
			while (iterator.hasNext()) {
				SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
				formatTableConstraint(constraint);
			}
		} else if ((stmt.item instanceof SqlAlterTableDropItem)) {
			SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
			buffer.append(" DROP ");

			Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				} else {
					// COLUMN is written only before the first name, as in DROP COLUMN a, b.
					buffer.append("COLUMN ");
				}
				String columnDef = (String) iterator.next();
				buffer.append(columnDef);

				flag = true;
			}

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
			buffer.append(" MODIFY ");
			formatColumnDef(alterColumnDefItem.columnDef);
		} else if ((stmt.item instanceof SqlAlterTableAddDefaultItem)) {
			SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
			buffer.append(" MODIFY ");
			buffer.append(addDefaultItem.columnName);

			buffer.append(" DEFAULT ");
			formatExpr(addDefaultItem.value);
		} else if ((stmt.item instanceof SqlAlterTableDropDefaultItem)) {
			SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
			buffer.append(" MODIFY ");
			buffer.append(dropDefaultItem.columnName);

			buffer.append(" DEFAULT ");
			// A default is dropped by setting it to null.
			buffer.append("null");
		} else {
			// Any other item type is rejected rather than silently skipped.
			throw new FormaterException("not support statement:" + stmt);
		}
	}

	@Override
	protected void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
		// Null, empty or single-item lists take the plain ALTER TABLE path. That path reads
		// stmt.item, not stmt.items.
		if ((stmt.items == null) || (stmt.items.size() <= 1)) {
			formatAlterTableStmtOld(stmt);
			return;
		}
		// several items are passed together as one quoted argument of xalter_table
		Iterator itemsIterator = stmt.items.iterator();
		boolean flag = false;
		StringBuilder sb = new StringBuilder();
		while (itemsIterator.hasNext()) {
			if (!flag) {
				// On the first item the call opening goes straight into buffer and everything
				// after builds up in sb, with items joined by "), (". With a table T, an ADD of c1
				// and a DROP of a, the output is call xalter_table('T', '( ADD c1 ...), ( DROP
				// (a))').
				buffer.append("call xalter_table('").append(stmt.tableName).append("', '(");
			} else {
				sb.append("), (");
			}
			Object obj = itemsIterator.next();
			if ((obj instanceof SqlAlterTableAddItem)) {
				SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) obj;
				sb.append(" ADD ");

				Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
				boolean addItemFlag = false;
				while (iterator.hasNext()) {
					if (addItemFlag) {
						sb.append(", ");
					}
					SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
					// formatColumnDef writes to buffer, so buffer is pointed at a scratch builder
					// for the call and its text is moved into sb. Restoring oldBuffer afterwards
					// makes later appends reach the real output again.
					StringBuilder oldBuffer = buffer;
					buffer = new StringBuilder();
					formatColumnDef(columnDef);
					sb.append(buffer);
					buffer = oldBuffer;
					addItemFlag = true;
				}
				iterator = addColumnDefItem.constraintItemList.iterator();
				addItemFlag = false;
				while (iterator.hasNext()) {
					SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
					StringBuilder oldBuffer = buffer;
					buffer = new StringBuilder();
					formatTableConstraint(constraint);
					sb.append(buffer);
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
						// In the multi-item form dropped columns are grouped in parentheses, as in
						// DROP (a, b). Nothing is written when there are none.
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
						sb.append("CONSTRAINT ");
					}
					String columnDef = (String) iterator.next();
					sb.append(columnDef);
					dropItemFlag = true;
				}
			} else if ((obj instanceof SqlAlterTableAlterColumnItem)) {
				SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) obj;
				sb.append(" MODIFY ");
				StringBuilder oldBuffer = buffer;
				buffer = new StringBuilder();
				formatColumnDef(alterColumnDefItem.columnDef);
				sb.append(buffer);
				buffer = oldBuffer;
			} else if ((obj instanceof SqlAlterTableAddDefaultItem)) {
				SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) obj;
				sb.append(" MODIFY ");
				sb.append(addDefaultItem.columnName);

				sb.append(" DEFAULT ");
				StringBuilder oldBuffer = buffer;
				buffer = new StringBuilder();
				formatExpr(addDefaultItem.value);
				// The default expression ends up inside the quoted second argument, so its quotes
				// are doubled. A default of 'x' is written as ''x''.
				sb.append(buffer.toString().replaceAll("'", "''"));
				buffer = oldBuffer;
			} else if ((obj instanceof SqlAlterTableDropDefaultItem)) {
				SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) obj;
				sb.append(" MODIFY ");
				sb.append(dropDefaultItem.columnName);

				sb.append(" DEFAULT ");
				sb.append("null");
			} else {
				throw new FormaterException("not support statement:" + stmt);
			}

			flag = true;
		}
		if (flag) {
			buffer.append(sb);
			buffer.append(")'");
		}
		buffer.append(")");
	}

	@Override
	protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
		validateCreateTableStmt(stmt);
		buffer.append("CREATE");
		// Table names starting with GZT are created as GLOBAL TEMPORARY.
		if (stmt.name.startsWith("GZT")) {
			buffer.append(" GLOBAL TEMPORARY");
		}
		buffer.append(" TABLE");

		buffer.append(" ").append(stmt.name);
		buffer.append(" (");
		boolean flag = false;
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
		// The configured temp tablespace is used only for tables that UUTN reports as temporary,
		// and only when options are set. Otherwise the statement's own tablespace is used, and
		// null or empty means no TABLESPACE clause.
		if ((UUTN.isTempTable(stmt.name)) && (options != null))
			ts = options.getTempTableSpace();
		if (ts == null) {
			ts = stmt.tableSpace;
		}

		formatTableSpace(ts);
	}

	protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
		// The name is validated even when empty, but the CONSTRAINT clause is written only for a
		// non-empty name.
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
			formatExpr(check.expr, false);
			buffer.append(")");
		} else {
			throw new FormaterException("not support constraint:" + constraint);
		}
	}

	protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
		for (Iterator iterator = constraintList.iterator(); iterator.hasNext();) {
			SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();

			// Each table constraint follows the column list, so it is always preceded by ", ".
			buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	protected final void formatTableSpace(String tableSpace) {
		if ((tableSpace != null) && (tableSpace.length() > 0))
			buffer.append(" TABLESPACE ").append(tableSpace);
	}

	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		if (stmt.isUnique) {
			buffer.append("CREATE UNIQUE INDEX ");
		}
		if (stmt.isCluster) {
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
			// Mode -1 means plain ordering. Modes 2, 3 and 4 wrap the column in NLSSORT with
			// pinyin, stroke and radical collation respectively.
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

			// Mode 0 is ascending and adds nothing; any other mode adds DESC.
			if (orderByIterm.mode == 0) {
				DisCardUtil.discard();
			} else {
				buffer.append(" DESC");
			}

			flag = true;
		}

		buffer.append(")");

		// An index on a temporary table is placed in the temp tablespace when one is configured
		// and non-empty.
		if ((UUTN.isTempTable(stmt.tableName)) && (options != null)) {
			String ts = options.getTempTableSpace();
			if ((ts != null) && (ts.length() > 0))
				buffer.append(" TABLESPACE ").append(ts);
		}
	}

	@Override
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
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
			buffer.append("NCHAR (");
			// N types get twice the declared length, so a length of 50 becomes NCHAR (100).
			buffer.append(column.length * 2);
			buffer.append(")");
		} else if ((column.dataType.equalsIgnoreCase("NVARCHAR")) || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
			buffer.append("NVARCHAR2 (");
			buffer.append(column.length * 2);
			buffer.append(")");
		} else if ((column.dataType.equalsIgnoreCase("NUMBER")) || (column.dataType.equalsIgnoreCase("DECIMAL"))) {
			// A negative precision means none was given, and bare NUMBER is written. Precision 18
			// with scale 2 gives NUMBER (18, 2).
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
			// INT, INTEGER and SMALLINT all map to NUMBER (10).
			buffer.append("NUMBER (10)");
		} else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
			buffer.append("NUMBER (10)");
		} else if ((column.dataType.equalsIgnoreCase("DATETIME")) || (column.dataType.equalsIgnoreCase("DATE"))) {
			// DATE and DATETIME are both written as TIMESTAMP.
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
			// A length of 0 leaves FLOAT without a size.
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
			throw new FormaterException("not support datatype, column name is '" + column.name
					+ "' datatype is '" + column.dataType + "'");
		}

		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		// A nullable primary-key column gets no NULL keyword. When allowNull is null, no
		// nullability clause is written at all.
		if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
			if (!column.isPrimaryKey)
				buffer.append(" NULL");
		} else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
			buffer.append(" NOT NULL");
		} else {
			DisCardUtil.discard();
		}

		// The constraint name is written before PRIMARY KEY, UNIQUE and CHECK, so it names the
		// inline constraint that follows. It is checked against the 30-character limit.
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

		if (column.checkExpr != null) {
			buffer.append(" CHECK (");
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}
}
