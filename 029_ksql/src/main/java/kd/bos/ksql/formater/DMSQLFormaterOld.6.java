package kd.bos.ksql.formater;
import java.util.Iterator;
import java.util.Map;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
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
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;

public class DMSQLFormaterOld extends SQLFormater {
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
		// The SET list has already been appended when this throws, so the buffer holds a partial
		// statement.
		if (update.tableSource != null) {
			throw new FormaterException("not support");
		}
		boolean isWhere = false;

		if (update.condition != null) {
			isWhere = true;
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}

		// Each subquery item adds EXISTS of its subquery. This limits the update to rows for which
		// the subquery returns a row, unless the NOT_GEN_EXISTS hint is present.
		if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
			Iterator iter1 = update.updateList.iterator();
			for (; iter1.hasNext();) {
				AbstractUpdateItem updateItem = (AbstractUpdateItem) iter1.next();
				if (updateItem instanceof SubQueryUpdateItem) {
					// The first generated condition opens WHERE if there is no condition yet.
					// Later ones are joined with AND.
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

	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {

		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			buffer.append("declare\n");

			int decItemSize = stmt.declItemList.size();

			for (int i = 0; i < decItemSize; ++i) {
				SqlBlockStmt.DeclItem decl = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (decl instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem declVarItem = (SqlBlockStmt.DeclVarItem) decl;

					String varname = declVarItem.name;
					// A leading '@' is dropped from variable and cursor names. A null or empty
					// name is appended as it is.
					if ((varname != null) && (varname.length() > 0) && (varname.charAt(0) == '@')) {
						varname = varname.substring(1);
						buffer.append(varname);
					} else {
						buffer.append(varname);
					}

					buffer.append(" ");
					// Source types are mapped to the target spelling: CHAR and NCHAR become CHAR,
					// the VARCHAR family becomes VARCHAR2, integer types become NUMBER, DATE and
					// DATETIME become TIMESTAMP, and CLOB becomes NCLOB.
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
						// A negative precision means none was given, so a bare NUMBER is written.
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
						// A FLOAT length of 0 means none was given.
						if (declVarItem.length != 0) {
							buffer.append("FLOAT (");
							buffer.append(declVarItem.length);
							buffer.append(")");
						} else {
							buffer.append("FLOAT");
						}
					} else {
						throw new FormaterException("not support datatype" + ", column name is '" + declVarItem.name
								+ "' datatype is '" + declVarItem.dataType + "'");
					}

					if (declVarItem.defaultValueExpr != null) {
						buffer.append(" := ");
						formatExpr(declVarItem.defaultValueExpr);
					}
					buffer.append(";\n");
				} else if (decl instanceof SqlBlockStmt.DeclCurItem) {
					SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) decl;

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
		// Each body statement is followed by ";\n", so statement formatters end without their own
		// terminator.
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(stmt, itemStmt);
			buffer.append(";\n");
		}
		buffer.append("end;");
	}

	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
		formatExpr(stmt.variant);
		buffer.append(" := ");
		formatExpr(stmt.value);
	}

	protected void formatVarRef(SqlVarRefExpr expr) throws FormaterException {
		String name = expr.text;
		if ((name != null) && (name.length() > 0) && (name.charAt(0) == '@')) {
			name = name.substring(1);
			buffer.append(name);
		} else {
			buffer.append(expr.text);
		}
	}

	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		formatIfStmt((SqlBlockStmt) null, stmt);
	}

	protected void formatIfStmt(SqlBlockStmt block, SqlIfStmt stmt) throws FormaterException {
		// EXISTS is rewritten as a count stored in CNT. The select emitted next has to put its
		// count into CNT for the tests below to work.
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
			// Each branch statement runs as dynamic SQL inside quotes. isScriptContext is "1" only
			// while that statement is being formatted, and it is reset afterwards.
			for (int i = 0; i < stmt.trueStmtList.size(); i++) {
				buffer.append("EXECUTE IMMEDIATE '");
				context.put("isScriptContext", "1");
				// pos marks where this statement's text begins, so handleComma works only on that
				// statement.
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
			// This form has no isScriptContext and no handleComma, so the statement text goes
			// inside the quotes exactly as formatted.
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

	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		formatWhileStmt((SqlBlockStmt) null, stmt);
	}

	protected void formatWhileStmt(SqlBlockStmt block, SqlWhileStmt stmt) throws FormaterException {
		// LOOP_COUNT only grows, so every loop in the block gets a distinct number.
		// CURRENT_LOOP_COUNT names the loop that a continue should target.
		Integer loopCount = null;
		Map attrs = block.extendedAttributes();
		loopCount = (Integer) attrs.get("LOOP_COUNT");

		if (loopCount == null) {
			loopCount = new Integer(0);
		} else {
			loopCount = new Integer(loopCount.intValue() + 1);
		}

		attrs.put("LOOP_COUNT", loopCount);
		attrs.put("CURRENT_LOOP_COUNT", loopCount);

		// The label name has to match the one formatContinueStmt builds from CURRENT_LOOP_COUNT. A
		// continue becomes a goto to the label written after the body.
		String loopName = new StringBuilder().append("ksql_loop_").append(loopCount).toString();

		buffer.append("while ");

		formatExpr(stmt.condition);

		buffer.append(" loop\n");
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
		// A label must be followed by a statement, so NULL gives the goto target something to land
		// on and then falls through to the next iteration.
		buffer.append("NULL;\n");

		buffer.append("end loop");

		// After the loop, CURRENT_LOOP_COUNT is set to LOOP_COUNT minus one, so that a continue
		// after a nested loop targets the loop around it.
		Map attrs1 = block.extendedAttributes();
		loopCount = (Integer) attrs1.get("LOOP_COUNT");

		if (loopCount != null) {
			loopCount = loopCount.intValue() - 1;
			attrs1.put("CURRENT_LOOP_COUNT", loopCount);
		}
	}

	protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
		// The deallocate is emitted as a SQL line comment, so the ";\n" added after it stays on
		// that comment line.
		buffer.append("-- skip deallocate");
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
		formatCursorLoopStmt((SqlBlockStmt) null, stmt);
	}

	/**
	 * Here the loop number is only tracked when a block is given. It is kept in step with while
	 * loops so that their numbering stays unique.
	 */
	protected void formatCursorLoopStmt(SqlBlockStmt block, SqlCursorLoopStmt stmt) throws FormaterException {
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

		int size1 = stmt.stmtList.size();
		for (int i = 0; i < size1; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(block, itemStmt);

			buffer.append(";\n");
		}

		// The exit test comes after the body, so the body also runs once after the fetch that
		// finds no row.
		buffer.append("exit when ");

		buffer.append(curName);
		buffer.append("%notfound;\n");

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
		// This leaves only the innermost loop.
		buffer.append("exit");
	}

	/**
	 * Continue is only supported through formatStmt(block, stmt), which has the loop numbering.
	 */
	protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
		throw new FormaterException("not support format continue statement");
	}

	protected void formatContinueStmt(SqlBlockStmt block, SqlContinueStmt stmt) throws FormaterException {
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("CURRENT_LOOP_COUNT");
		}

		// A continue outside any numbered loop, or formatted without a block, has no label to jump
		// to.
		if (loopCount == null) {
			throw new FormaterException("Fatal Error.");
		}

		String loopName = new StringBuilder().append("ksql_loop_").append(loopCount).toString();

		buffer.append("goto ");
		buffer.append(loopName);
		buffer.append("_end");
	}

	/**
	 * If, while, cursor loop and continue need the enclosing block for loop numbering. Every other
	 * statement is formatted without it.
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

	public static String enableKsqlSplitIDSIN = "false";
	public static int idsizefortemtable = 500;

	protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
		// The outer parenthesis, closed last, keeps the OR-joined lists together when the result
		// sits inside a larger AND.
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
		int maxSize = 1000;
		// Only the exact lowercase string "true" turns splitting off, which gives an effective
		// limit of 10000000. It stays at 1000 when idsizefortemtable is over 1000.
		if ("true".equals(enableKsqlSplitIDSIN)) {
			maxSize = 10000000;
			if (idsizefortemtable > 1000) {
				maxSize = 1000;
			}
		}

		while (iter.hasNext()) {
			SqlExpr item = (SqlExpr) iter.next();
			// Each IN list holds at most maxSize - 1 items: j starts at 1, and the item that opens
			// a new list resets j to 1 before the j++ below. With maxSize 1000 and 2500 items, the
			// lists hold 999, 999 and 502.
			if (j < maxSize) {
				if (flag) {
					buffer.append(", ");
				}
				formatExpr(item);
				flag = true;
			} else {
				// NOT IN lists are joined with AND and IN lists with OR, so the split form means
				// the same as one long list.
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

		buffer.append(")");
		buffer.append(")");
	}
}
