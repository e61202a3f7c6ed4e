package kd.bos.ksql.formater;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIdentityExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Formats KSQL statements and expressions as DB2 SQL.
 */
public class DB2SQLFormater extends SQLFormater {

	// -- if statement
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		formatIfStmt(null, stmt);
	}

	// db2 while statement
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		formatWhileStmt(null, stmt);
	}

	protected void formatWhileStmt(SqlBlockStmt block, SqlWhileStmt stmt)
			throws FormaterException {
		// LOOP_COUNT only ever grows within a block, so every loop gets a distinct ksql_loop_N
		// label even when loops are siblings.
		Integer loopCount = null;
		{
			// 给每个LOOP编号
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount == null) {
				loopCount = 0;
			} else {
				loopCount = loopCount + 1;
			}

			attrs.put("LOOP_COUNT", loopCount);
			attrs.put("CURRENT_LOOP_COUNT", loopCount);
		}

		// ksql_loop_num为循环命名
		String loopName = "ksql_loop_" + loopCount;
		buffer.append(loopName);
		buffer.append(":\n");
		buffer.append("WHILE (");
		formatExpr(stmt.condition);
		buffer.append(") DO\n");
		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			// Break is bound directly to this loop's label. Other statements, including continue,
			// go through formatStmt with the block, where the block-aware overloads read
			// CURRENT_LOOP_COUNT.
			if (itemStmt instanceof SqlBreakStmt) {
				formatBreakStmt(loopName, (SqlBreakStmt) itemStmt);
			} else {
				formatStmt(block, itemStmt);
			}
			buffer.append(";\n");
		}
		buffer.append("END WHILE");

		{
			// Only CURRENT_LOOP_COUNT is stepped back. LOOP_COUNT keeps its value so later loops
			// do not reuse a label. After nested loop 1 inside loop 0 ends, CURRENT_LOOP_COUNT is
			// 0 again for break and continue statements in the outer body.
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount != null) {
				loopCount = loopCount - 1;
				attrs.put("CURRENT_LOOP_COUNT", loopCount);
			}
		}
	}

	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt)
			throws FormaterException {
		buffer.append("SET ");
		formatExpr(stmt.variant);
		buffer.append(" = ");
		formatExpr(stmt.value);
	}

	protected void formatVarRef(SqlVarRefExpr expr) throws FormaterException {
		String name = expr.text;
		if (name != null && name.length() > 0 && name.charAt(0) == '@') {
			buffer.append(name);
			return;
		}
		buffer.append(expr.text);
	}

	protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
			throws FormaterException {
		// Written as an SQL line comment, so the statement executes nothing.
		buffer.append("-- DEALLOCATE CURSOR ").append(stmt.curName);
	}

	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		buffer.append("CLOSE ");
		buffer.append(stmt.curName);
	}

	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		buffer.append("OPEN ");
		buffer.append(stmt.curName);
	}

	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
		formatCursorLoopStmt(null, stmt);
	}

	protected void formatCursorLoopStmt(SqlBlockStmt block,
			SqlCursorLoopStmt stmt) throws FormaterException {
		Integer loopCount = null;
		{
			// 给每个LOOP编号
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount == null) {
				loopCount = 0;
			} else {
				loopCount = loopCount + 1;
			}

			attrs.put("LOOP_COUNT", loopCount);
			attrs.put("CURRENT_LOOP_COUNT", loopCount);
		}

		String loopName = "ksql_loop_" + loopCount;
		buffer.append(loopName);
		buffer.append(":\n");

		SqlBlockStmt.DeclCurItem curItem = null;
		// The scan does not stop at a match, so if the cursor name is declared more than once, the
		// last declaration is the one used. The match is case-sensitive.
		for (int i = 0, size = block.declItemList.size(); i < size; ++i) {
			SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) block.declItemList.get(i);
			if (item instanceof SqlBlockStmt.DeclCurItem) {
				if (item.name.equals(stmt.curName)) {
					curItem = (SqlBlockStmt.DeclCurItem) item;
				}
			}
		}
		// A cursor loop can only be written as DB2 FOR ... AS <select>, so the cursor's SELECT
		// must come from a declaration in this block.
		if (curItem == null) {
			throw new FormaterException("Error." + stmt.curName);
		}
		buffer.append("FOR ");
		buffer.append(stmt.curName);
		buffer.append(" AS ");
		formatSelectBase(curItem.select);
		buffer.append(" DO \n");

		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			if (itemStmt instanceof SqlBreakStmt) {
				formatBreakStmt(loopName, (SqlBreakStmt) itemStmt);
			} else {
				formatStmt(block, itemStmt);
			}
			buffer.append(";\n");
		}
		buffer.append("END FOR");

		{
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount != null) {
				loopCount = loopCount - 1;
				attrs.put("CURRENT_LOOP_COUNT", loopCount);
			}
		}
	}

	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		throw new FormaterException("not support format fetch statement");
	}

	/**
	 * Break and continue have no fixed target without a block or a loop name, so these plain
	 * overloads always fail.
	 */
	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		throw new FormaterException("not support format break statement");
	}

	protected void formatBreakStmt(SqlBlockStmt block, SqlBreakStmt stmt)
			throws FormaterException {
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("CURRENT_LOOP_COUNT");
		}
		// Fails when there is no block or no loop has been entered, because there is no label to
		// leave.
		if (loopCount == null) {
			throw new FormaterException("Fatal Error.");
		}
		String loopName = "ksql_loop_" + loopCount;
		buffer.append("LEAVE ");
		buffer.append(loopName);
	}

	protected void formatBreakStmt(String loopName, SqlBreakStmt stmt)
			throws FormaterException {
		buffer.append("LEAVE ");
		buffer.append(loopName);
	}

	protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
		throw new FormaterException("not support format continue statement");
	}

	protected void formatContinueStmt(SqlBlockStmt block, SqlContinueStmt stmt)
			throws FormaterException {
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("CURRENT_LOOP_COUNT");
		}

		if (loopCount == null) {
			throw new FormaterException("Fatal Error.");
		}

		String loopName = "ksql_loop_" + loopCount;
		buffer.append("ITERATE ");
		buffer.append(loopName);
	}

	protected void formatContinueStmt(String loopName, SqlContinueStmt stmt)
			throws FormaterException {
		buffer.append("ITERATE ");
		buffer.append(loopName);
	}

	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		buffer.append("GOTO ");
		buffer.append(stmt.name);
	}

	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		throw new FormaterException("not support format label statement");
	}

	@Override
	protected void afterFormat(StringBuilder buffer) {
		super.afterFormat(buffer);

		String reorgTable = this.getReorgTable();
		if (reorgTable != null) {
			// The buffer must be non-empty whenever a reorg table is set, since its last character
			// is read here. A statement that already ended with ';' keeps that style: the REORG
			// call gets its own ';' too. Otherwise a ';' is added only as a separator and the call
			// is left without one.
			boolean hasSemicolon = buffer.charAt(buffer.length() - 1) == ';';
			if (hasSemicolon == false) {
				buffer.append(";");
			}
			buffer.append("\r\n");
			buffer.append("call admin_cmd('REORG TABLE ");
			buffer.append(reorgTable);
			buffer.append("')");

			if (hasSemicolon) {
				buffer.append(";");
			}

			// Cleared so that the REORG call is appended once, not again on the next format.
			this.clearReorgTable();
		}
	}

	/**
	 * Emits nothing for this dialect. Identity columns are handled through formatIdentityExpr and
	 * sequences.
	 */
	@Override
	protected void formatIdentity(SqlExpr stmt) {
	}

	/**
	 * Each constraint is prefixed with ", " because the list follows the column definitions. An
	 * empty collection appends nothing.
	 */
	final protected void formatTableConstraintList(Collection constraintList)
			throws FormaterException {
		Iterator constraintIterator = constraintList.iterator();
		while (constraintIterator.hasNext()) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator
					.next();
			buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	@Override
	protected String getIndexName(SqlCreateIndexStmt stmt) {
		String indexname = stmt.indexName;
		// Names are qualified with the session schema, where DB2 declared global temporary tables
		// live. The prefix check is case-sensitive.
		if (stmt.tableName != null && stmt.tableName.startsWith("GZT")) {
			indexname = "session." + indexname;
		}
		return indexname;
	}

	@Override
	protected String formatTableName(String tableName) {
		if (tableName != null && tableName.startsWith("GZT")) {
			tableName = "session." + tableName;
		}
		return tableName;
	}

	protected void formatTableConstraint(SqlTableConstraint constraint)
			throws FormaterException {
		// Validated even when empty. The CONSTRAINT clause itself is written only for a non-empty
		// name.
		validConstraintName(constraint.name);

		if (constraint.name != null && constraint.name.length() != 0) {
			buffer.append("CONSTRAINT ");
			buffer.append(constraint.name);
		}

		if (constraint instanceof SqlTablePrimaryKey) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			buffer.append(" PRIMARY KEY (");
			boolean flag = false;
			String columnName;
			// The for-update appends each column after the body has run. The separator therefore
			// goes before every column but the first. An empty list gives "()".
			for (Iterator iterator = primaryKey.columnList.iterator(); iterator
					.hasNext(); buffer.append(columnName)) {
				if (flag) {
					buffer.append(", ");
				}
				columnName = (String) iterator.next();
				flag = true;
			}

			buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			if (unique.clustered) {
				buffer.append(" UNIQUE CLUSTERED (");
			} else {
				buffer.append(" UNIQUE (");
			}
			boolean flag = false;
			String columnName;
			for (Iterator iterator = unique.columnList.iterator(); iterator
					.hasNext(); buffer.append(columnName)) {
				if (flag) {
					buffer.append(", ");
				}
				columnName = (String) iterator.next();
				flag = true;
			}
			buffer.append(")");
		} else if (constraint instanceof SqlTableForeignKey) {
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
			buffer.append(" FOREIGN KEY (");
			boolean flag = false;
			String columnName;
			for (Iterator iterator = foreignKey.columnList.iterator(); iterator
					.hasNext(); buffer.append(columnName)) {
				if (flag) {
					buffer.append(", ");
				}
				columnName = (String) iterator.next();
				flag = true;
			}

			buffer.append(")");
			buffer.append(" REFERENCES ");
			buffer.append(foreignKey.refTableName);
			buffer.append(" (");
			flag = false;
			String refColumnName;
			for (Iterator iterator = foreignKey.refColumnList.iterator(); iterator
					.hasNext(); buffer.append(refColumnName)) {
				if (flag) {
					buffer.append(", ");
				}
				refColumnName = (String) iterator.next();
				flag = true;
			}

			buffer.append(")");
		} else {
			// Only check constraints remain valid. Any other constraint type is rejected.
			if (!(constraint instanceof SqlTableCheck)) {
				throw new FormaterException("not support constraint:"
						+ constraint);
			}
			SqlTableCheck check = (SqlTableCheck) constraint;
			buffer.append(" CHECK (");
			formatExpr(check.expr, false);
			buffer.append(")");
		}
	}

	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt)
			throws FormaterException {
		if (stmt.isUnique) {
			buffer.append("CREATE UNIQUE INDEX ");
		} else {
			buffer.append("CREATE INDEX ");
		}

		buffer.append(getIndexName(stmt));

		buffer.append(" ON ");
		buffer.append(formatTableName(stmt.tableName));

		buffer.append(" (");
		boolean flag = false;
		SqlOrderByItem orderByIterm;
		for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {

			if (flag) {
				buffer.append(", ");
			}
			orderByIterm = (SqlOrderByItem) iterator.next();
			formatExpr(orderByIterm.expr);
			// Mode 0 is ascending, which is DB2's default, so nothing is written. Any other mode
			// writes DESC.
			if (orderByIterm.mode == 0) {
				DisCardUtil.discard();
			} else {
				buffer.append(" DESC");
			}
			flag = true;
		}

		buffer.append(")");

		// CLUSTER goes after the column list.
		if (stmt.isCluster) {
			buffer.append(" CLUSTER");
		}
	}

	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		// Maps KSQL catalog pseudo-columns to DB2 catalog column names. The first match wins, and
		// several keys map to NAME. DEFAULT is quoted because it is a reserved word.
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
			ident = "TBNAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
			ident = "NULLS";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
			ident = "\"DEFAULT\"";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
			ident = "TYPENAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
			ident = "LENGTH";
		else if (ident.equalsIgnoreCase(Token.INDNAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.TABNAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
			ident = "CTIME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
			ident = "TBNAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
			ident = "CONSTRAINTYP";
		else if (ident.startsWith("GZT")) {
			ident = "session." + ident;
		}

		// Quoted identifiers are case-sensitive in DB2, so they are upper-cased to match the
		// stored names. Unquoted ones are left as they are.
		if (ident != null && ident.length() != 0 && ident.charAt(0) == '"') {
			buffer.append(ident.toUpperCase());
		} else {
			buffer.append(ident);
		}
	}

	@Override
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		String text = expr.text;
		// Maps KSQL constraint-type codes to the type letters in the DB2 catalog. The check type
		// is stored as 'K', not 'C'.
		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value))
			text = "P";
		else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value))
			text = "F";
		else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value))
			text = "U";
		else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value))
			text = "K";

		buffer.append("'");
		// Upper-casing is applied after the mapping and only when the context flag is present.
		if (context.get("toUpperCase") != null)
			buffer.append(text.toUpperCase());
		else
			buffer.append(text);
		buffer.append("'");
	}

	@Override
	public void formatExpr(SqlExpr expr, boolean appendBrace)
			throws FormaterException {
		if (expr == null) {
			throw new IllegalArgumentException("expr is null");
		}
		if (expr instanceof SqlAllColumnExpr) {
			buffer.append("*");
		} else if (expr instanceof SqlIdentifierExpr) {
			formatIdentifierExpr(expr);
		} else if (expr instanceof SqlIntExpr) {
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
			formatNullExpr((SqlNullExpr) expr);
		} else if (expr instanceof SqlDateTimeExpr) {
			formatDateTimeExpr((SqlDateTimeExpr) expr);
		} else if (expr instanceof QueryExpr) {
			formatQueryExpr((QueryExpr) expr);
		} else if (expr instanceof SqlPriorIdentifierExpr) {
			formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
		} else if (expr instanceof SqlNotExpr) {
			// The type code is tested after every instanceof branch, just before the
			// unsupported-expression error.
			formatNotExpr((SqlNotExpr) expr);
		} else if (expr.type == 28) {
			// identity expression
			formatIdentityExpr(expr);
		} else {
			throw new FormaterException("not support Expr.  Type:"
					+ expr.typename() + " , Value:" + expr.toString());
		}
	}

	protected void formatIdentityExpr(SqlExpr expr) {
		// Two-pass protocol on the "Identity" context key. On the first pass the key is absent,
		// "0" is written and the key is set. On a later pass the CREATE SEQUENCE text is inserted
		// at the very start of the buffer, so it runs before the statement that uses it. With name
		// S, seed 1 and increment 1 the prefix is "CREATE SEQUENCE S START WITH 1 INCREMENT BY 1
		// NO MAXVALUE NO CYCLE CACHE 1000;".
		if (context.get("Identity") != null) {
			SqlIdentityExpr identityExpr = (SqlIdentityExpr) expr;
			StringBuilder createSequenceSql = new StringBuilder();

			// The key now holds the sequence name in place of the marker.
			context.put("Identity", identityExpr.name);
			createSequenceSql.append("CREATE SEQUENCE ");
			createSequenceSql.append(identityExpr.name);
			createSequenceSql.append(" START WITH ");
			createSequenceSql.append(identityExpr.seed);
			createSequenceSql.append(" INCREMENT BY ");
			createSequenceSql.append(identityExpr.increment);
			createSequenceSql.append(" NO MAXVALUE NO CYCLE CACHE 1000;\r\n");

			buffer.insert(0, createSequenceSql);
			buffer.append("NEXT VALUE FOR ");
			buffer.append(identityExpr.name);
		} else {
			context.put("Identity", "Identity");
			buffer.append("0");
		}
	}

	protected String sysSchema() {
		return sysSchema("");
	}

	/**
	 * The key is ignored. The catalog schema is always SYSIBM.
	 */
	protected String sysSchema(String key) {
		return "SYSIBM";
	}

	protected String constraintTable() {
		return "SYSTABCONST";
	}

	protected boolean needTemporarySchema() {
		return true;
	}

	protected boolean procedureBodyIsSQL() {
		return false;
	}

}
