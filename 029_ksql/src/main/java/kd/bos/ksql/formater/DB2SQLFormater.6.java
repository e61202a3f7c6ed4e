package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlTrancateTableStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;

public class DB2SQLFormater extends SQLFormater {
	
	/**
	 * Formats a date/time literal as TIMESTAMP(...), DATE(...) or TIME(...); other expressions are formatted as is.
	 *
	 * @param dateExpr
	 * @throws FormaterException
	 */
	private void formateDateExpr(SqlExpr dateExpr) throws FormaterException {
		if (dateExpr == null) {
			throw new IllegalArgumentException("expr is null");
		}
		
		// 21: date/time literal expression
		if (dateExpr.type == 21) {
			SqlDateTimeExpr dtExpr = (SqlDateTimeExpr) dateExpr;
			if (dtExpr.timeType() == -19000) {
				buffer.append("TIMESTAMP(");
			} else if (dtExpr.timeType() == -19001) {
				buffer.append("DATE(");
			} else if (dtExpr.timeType() == -19002) {
				buffer.append("TIME(");
			} else {
				throw new IllegalArgumentException("invalid date time type!");
			}
			formatDateTimeExpr((SqlDateTimeExpr) dateExpr);
			buffer.append(")");
		} else {
			formatExpr(dateExpr);
		}
	}
	
	protected void format_TO_DATE_Invoke(SqlMethodInvokeExpr expr) throws FormaterException {
		// Exactly one argument is accepted; the format mask is always supplied here.
		if (expr.parameters.size() != 1) {
			throw new FormaterException("ERROR");
		}

		boolean needFormat = true;
		String format = "'YYYY-MM-DD HH24:MI:SS'";
		// A null argument becomes a NULL typed as TIMESTAMP rather than a TO_DATE call.
		if (expr.parameters.get(0) instanceof SqlNullExpr) { // 转换为空,类型定为TIMESTAMP
			buffer.append("CAST(");
			formatNullExpr((SqlNullExpr) expr.parameters.get(0));
			buffer.append(" AS TIMESTAMP)");
		} else {
			// A dot after the first character is read as fractional seconds, so the text goes to
			// TIMESTAMP without a format mask.
			if (expr.parameters.get(0) instanceof SqlCharExpr) {// 控制数据库用于日期转换的参数样式,日期格式参数如果有.表示有毫秒,则不用.
				SqlCharExpr dateTimeSqlExpr = (SqlCharExpr) expr.parameters.get(0);
				if (dateTimeSqlExpr.text.indexOf(".") > 0) {
					buffer.append("TIMESTAMP");
					buffer.append("(");
					formatExpr(new SqlCharExpr(dateTimeSqlExpr.text));
					needFormat = false;
				} else if (dateTimeSqlExpr.text.indexOf(":") < 0) { // 以yyyy-MM-dd格式的日期转至type类型的时候时间部分默认为
					// 00:00，2008-11-18=2008-11-18 00:00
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
				buffer.append("TO_DATE");
				buffer.append("(");
				formatExpr((SqlExpr) expr.parameters.get(0));
			}

			// The mask is added only for TO_DATE; the TIMESTAMP path closes with the bare
			// parenthesis.
			if (needFormat) {
				buffer.append(", ").append(format).append(")");
			} else
				buffer.append(")");
		}
	}
	
	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
		if (expr.operator == 21) { // modulo
			buffer.append("MOD (");
			formatExpr(expr.left);
			buffer.append(", ");
			formatExpr(expr.right);
			buffer.append(")");
		} else if (expr.operator == 13) { // IS NULL
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NULL)");
		} else if (expr.operator == 41) { // IS NOT NULL
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NOT NULL)");
		} else if (expr.operator == 20) { // dot
			formatExpr(expr.left);
			buffer.append(".");
			formatExpr(expr.right);
		} else if (expr.operator == 43) { // ESCAPE
			formatExpr(expr.left, false);
			buffer.append(" ESCAPE ");
			formatExpr(expr.right, false);
		} else if (expr.operator == 0) { // add
			if (appendBrace) {
				buffer.append("(");
			}

			// A nested addition is formatted without braces, so a + b + c has no inner
			// parentheses; other operators keep theirs.
			if (expr.left instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
				if (binaryOpLeft.operator == 0) {
					formatExpr(binaryOpLeft, false);
				} else {
					formatExpr(binaryOpLeft);
				}
			} else {
				formatExpr(expr.left);
			}

			buffer.append(" + ");

			if (expr.right instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
				if (binaryOpRight.operator == 0) {
					formatExpr(binaryOpRight, false);
				} else {
					formatExpr(binaryOpRight);
				}
			} else {
				formatExpr(expr.right);
			}
			if (appendBrace) {
				buffer.append(")");
			}
		} else if (expr.operator == 8) { // boolean OR, flattened without recursion on nested ORs
			if (appendBrace) {
				buffer.append("(");
			}

			List<SqlExpr> list = new ArrayList<SqlExpr>();
			SqlExpr sqlExpr = expr;
			for (;;) {
				// The walk ends only when the current operand is done and no pushed right operand
				// is left.
				if (sqlExpr == null && list.isEmpty()) {
					break;
				}

				while (sqlExpr != null) {
					if (!(sqlExpr instanceof SqlBinaryOpExpr)) {
						formatExpr(sqlExpr);
						sqlExpr = null;
						continue;
					}

					SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
					if (sqlBExpr.operator == 8) {
						if (sqlBExpr.left instanceof SqlBinaryOpExpr) {
							SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
							if (binaryOpLeft.operator == 8) {
								list.add(sqlBExpr.right);
								sqlExpr = binaryOpLeft;
								continue;
							}

							formatExpr(binaryOpLeft);
							buffer.append(" OR ");
							sqlExpr = sqlBExpr.right;
							continue;
						}

						formatExpr(sqlBExpr.left);
						buffer.append(" OR ");
						sqlExpr = sqlBExpr.right;
						continue;
					}

					formatExpr(sqlExpr);
					sqlExpr = null;
				}

				// A popped right operand always follows an earlier operand, so it is preceded by
				// OR.
				if (!list.isEmpty()) {
					buffer.append(" OR ");
					sqlExpr = list.remove(list.size() - 1);
				}
			}

			if (appendBrace) {
				buffer.append(")");
			}
		} else if (expr.operator == 42) {// 字符串连接
			buffer.append("CONCAT(");
			formatExpr(expr.left);
			buffer.append(", ");
			formatExpr(expr.right);
			buffer.append(")");
		} else if (expr.operator == 10) { // equal
			formatExpr(expr.left);
			buffer.append(" = ");
			// The upper-case flag is set only while the literal is formatted and is cleared right
			// after, so later literals are not affected.
			if ((expr.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
					&& (expr.right instanceof SqlCharExpr)) {
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) expr.right);
				context.put("toUpperCase", null);
			} else {
				formatExpr(expr.right);
			}
		} else {
			if (appendBrace) {
				buffer.append("(");
			}
			formatExpr(expr.left);
			// Subqueries of both operands are collected into this expression.
			expr.subQueries().addAll(expr.left.subQueries());

			switch (expr.operator) {
			case 0:
				buffer.append(" + ");
				break;
			case 1:
				buffer.append(" AS ");
				break;
			case 2:
				buffer.append(" = ");
				break;
			case 3:
				throw new FormaterException("not support");
			case 4:
				throw new FormaterException("not support");
			case 5:
				throw new FormaterException("not support");
			case 7:
				buffer.append(" AND ");
				break;
			case 8:
				buffer.append(" OR ");
				break;
			case 9:
				buffer.append(" / ");
				break;
			case 10:
				buffer.append(" = ");
				break;
			case 11:
				buffer.append(" > ");
				break;
			case 12:
				buffer.append(" >= ");
				break;
			case 14:
				buffer.append(" < ");
				break;
			case 15:
				buffer.append(" <= ");
				break;
			case 16:
				buffer.append(" <> ");
				break;
			case 17:
				throw new FormaterException("not support");
			case 18:
			case 45:
				buffer.append(" LIKE ");
				// This path returns before the common tail, so it closes its own brace.
				if ((expr.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
						&& (expr.right instanceof SqlCharExpr)) {
					context.put("toUpperCase", "toUpperCase");
					formatChar((SqlCharExpr) expr.right);
					context.put("toUpperCase", null);
					if (appendBrace) {
						buffer.append(")");
					}
					return;
				}
				break;
			case 19:
				buffer.append(" >> ");
				break;
			case 20:
				buffer.append(".");
				break;
			case 21:
				buffer.append(" % ");
				break;
			case 22:
				buffer.append(" * ");
				break;
			case 23:
				buffer.append(" != ");
				break;
			case 24:
				buffer.append(" !< ");
				break;
			case 25:
				buffer.append(" !> ");
				break;
			case 26:
				buffer.append(" - ");
				break;
			case 27:
				buffer.append(" UNION ");
				break;
			case 40:
			case 46:
				buffer.append(" NOT LIKE ");
				break;
			case 44:
				buffer.append(" LIKE ");
				if ((expr.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
						&& (expr.right instanceof SqlCharExpr)) {
					context.put("toUpperCase", "toUpperCase");
					formatChar((SqlCharExpr) expr.right);
					context.put("toUpperCase", null);
					if (appendBrace) {
						buffer.append(")");
					}
					return;
				}
				break;
			default:
				throw new FormaterException("not support");
			}

			formatExpr(expr.right);
			expr.subQueries().addAll(expr.right.subQueries());
			if (appendBrace) {
				buffer.append(")");
			}
		}
	}
	
	@Override
	protected void formatTrancateTableStmt(SqlTrancateTableStmt stmt) throws FormaterException {
		// TRUNCATE is emitted as DELETE FROM on the same table.
		buffer.append("DELETE FROM ");
		buffer.append(formatTableName(stmt.tableName));
	}	
	
	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
		// PRIOR identifiers are written qualified by KSQL_SUB_TABLE, so the surrounding SQL must
		// provide that name.
		buffer.append("KSQL_SUB_TABLE.");
		buffer.append(expr.value);
	}
	
	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		buffer.append("UPDATE ");
		buffer.append(formatTableName(update.updateTable.name));
		if (update.updateTable.alias != null) {
			buffer.append(" AS ");
			buffer.append(update.updateTable.alias);
		}

		buffer.append(" SET ");
		boolean flag = false;
		Iterator iterator = update.updateList.iterator();
		while (iterator.hasNext()) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();
			if (flag) {
				buffer.append(", ");
			}

			formateUpdateItem(abstract_item);
			flag = true;
		}

		// An update with a separate table source is rejected after the SET list is already
		// written.
		if (update.tableSource != null) {
			throw new FormaterException("not support");
		}
		boolean whereFlag = false;
		if (update.condition != null) {
			whereFlag = true;
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}
		// Unless NOT_GEN_EXISTS is hinted, each subquery SET item adds an EXISTS on its subquery.
		// Without it, rows with no matching subquery row would be set to NULL.
		if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
			Iterator iterator1 = update.updateList.iterator();
			while (iterator1.hasNext()) {
				AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator1.next();
				if (abstract_item instanceof SubQueryUpdateItem) {
					// The first added condition opens WHERE when the statement had none; later
					// ones are joined with AND.
					if (whereFlag) {
						buffer.append(" AND ");
					} else {
						buffer.append(" WHERE ");
						whereFlag = true;
					}
					buffer.append("EXISTS (");
					formatSelectBase(((SubQueryUpdateItem) abstract_item).subQuery);
					buffer.append(")");
				}
			}
		}

	}
	
	@Override
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		this.buffer.append("BEGIN atomic ").append("\n");
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size = stmt.declItemList.size();
			for (int i = 0; i < size; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);

				if (item instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;
					buffer.append("DECLARE ");
					String name = varItem.name;
					// A leading '@' is stripped from variable names; other names are written as
					// given.
					if ((null != name) && (name.length() > 0) && (name.charAt(0) == '@')) {
						name = name.substring(1);
						buffer.append(name);
					} else {
						buffer.append(name);
					}
					buffer.append(" ");
					// Types are matched case-insensitively. Unmapped types are written unchanged,
					// and NCLOB maps to the same CLOB form.
					if (varItem.dataType.equalsIgnoreCase("DECIMAL")) {
						buffer.append("DECIMAL (");
						buffer.append(varItem.precision);
						buffer.append(", ");
						buffer.append(varItem.scale);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("TINYINT")) {
						buffer.append("SMALLINT");
					} else if (varItem.dataType.equalsIgnoreCase("DATETIME")) {
						buffer.append("TIMESTAMP");
					} else if (varItem.dataType.equalsIgnoreCase("VARCHAR")) {
						buffer.append("VARCHAR (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NVARCHAR")) {
						buffer.append("VARGRAPHIC (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("CHAR")) {
						buffer.append("CHAR (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NCHAR")) {
						buffer.append("GRAPHIC (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
						buffer.append("CLOB (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
						buffer.append("CLOB (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BINARY")) {
						buffer.append("VARCHAR (");
						buffer.append(varItem.length);
						buffer.append(") FOR BIT DATA");
					} else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
						buffer.append("BLOB (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("VARBINARY")) {
						buffer.append("VARCHAR (");
						buffer.append(varItem.length);
						buffer.append(") FOR BIT DATA");
					} else {
						buffer.append(varItem.dataType);
					}
					if (varItem.defaultValueExpr != null) {
						buffer.append(" DEFAULT ");
						formatExpr(varItem.defaultValueExpr);
					}
				} else if (item instanceof SqlBlockStmt.DeclCurItem) {
					// Cursor declarations are written only as SQL comment lines; the semicolon
					// below still follows them.
					buffer.append("-- DECLARE CURSOR FOR ").append(item.name);
				} else {
					throw new FormaterException("not support statement:" + item);
				}
				buffer.append(";").append("\n");
			}
		}
		int size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);

			formatStmt(stmt, itemStmt);
			buffer.append(";").append("\n");
		}

		buffer.append("end");
	}

	/**
	 * Control-flow statements get the enclosing block; all other statements use the plain
	 * formatter.
	 */
	protected void formatStmt(SqlBlockStmt block, SqlStmt stmt) throws FormaterException {
		if (stmt instanceof SqlIfStmt) {
			formatIfStmt(block, (SqlIfStmt) stmt);
		} else if (stmt instanceof SqlWhileStmt) {
			formatWhileStmt(block, (SqlWhileStmt) stmt);
		} else if (stmt instanceof SqlCursorLoopStmt) {
			formatCursorLoopStmt(block, (SqlCursorLoopStmt) stmt);
		} else if (stmt instanceof SqlBreakStmt) {
			formatBreakStmt(block, (SqlBreakStmt) stmt);
		} else if (stmt instanceof SqlContinueStmt) {
			formatContinueStmt(block, (SqlContinueStmt) stmt);
		} else {
			formatStmt(stmt);
		}
	}

	/**
	 * Each split tag found after pos closes the current SQL_STR literal, executes it and opens a
	 * new one, so one formatted statement can run as several dynamic statements.
	 */
	private void handleSplitInIfStmt(StringBuilder buffer, int pos) {
		int splitIndex = buffer.indexOf("~9^Nz", pos);
		String relace = "'; EXECUTE IMMEDIATE SQL_STR; SET SQL_STR = '";
		// The search restarts after the inserted text, so the replacement is never scanned again.
		while (splitIndex > 0) {
			buffer.replace(splitIndex, splitIndex + "~9^Nz".length(), relace);
			splitIndex = buffer.indexOf("~9^Nz", splitIndex + relace.length());
		}
	}

	/**
	 * The name is the prefix, the current milliseconds and a 7-digit random part. nextInt(9999999)
	 * gives 0..9999998, and each check below adds one zero, so 42 becomes "0000042".
	 */
	private String getTempName(String prefix) {
		long randomNum = ThreadLocalRandom.current().nextInt(9999999);
		String randomNumStr = randomNum + "";
		if (randomNum < 10) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 100) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 1000) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 10000) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 100000) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 1000000) {
			randomNumStr = "0" + randomNumStr;
		}
		return prefix + System.currentTimeMillis() + randomNumStr;
	}

	/*
		The IF statement is wrapped in a temporary procedure that is created, called and then dropped;
		each branch statement is executed as dynamic SQL through SQL_STR.
	*/
	protected void formatIfStmt(SqlBlockStmt block, SqlIfStmt stmt) throws FormaterException {
		// DB2ADMIN is used unless the options give a schema. The same qualifier is written before
		// CREATE, CALL and DROP so all three name the same procedure.
		String schema = "DB2ADMIN";
		if (options != null && options.getDbSchema() != null) {
			schema = options.getDbSchema();
		}
		buffer.append("CREATE PROCEDURE ");
		if (needTemporarySchema()) {
			buffer.append(schema);
			buffer.append(".");
		}
		// One name is generated and reused by CREATE, CALL and DROP, so it must not be regenerated
		// between them.
		String tempProcedureName = getTempName("KTP_");
		buffer.append(tempProcedureName);
		buffer.append("() ");
		if (procedureBodyIsSQL()) {
			buffer.append("LANGUAGE SQL ");
		}
		buffer.append("BEGIN ");
		// Every branch statement is held in this variable, so its formatted text must fit in 32672
		// characters.
		buffer.append("DECLARE SQL_STR VARCHAR(32672);");
		buffer.append("IF ");
		formatExpr(stmt.condition);
		buffer.append(" THEN ");
		context.put("isScriptContext", "1");
		enableSplitTag();
		for (int i = 0; i < stmt.trueStmtList.size(); i++) {
			buffer.append("SET SQL_STR='");
			context.put("isScriptContext", "1");
			// pos is taken after the opening quote, so comma handling and split tags only touch
			// this statement's text.
			int pos = buffer.length();
			SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
			formatStmt(block, itemStmt);
			// handleComma returns the buffer to use from here on, so the field is reassigned.
			buffer = handleComma(buffer, pos);
			handleSplitInIfStmt(buffer, pos);
			buffer.append("';");
			buffer.append("EXECUTE IMMEDIATE SQL_STR;");
			context.put("isScriptContext", null);
		}
		disableSplitTag();
		// A pending REORG is emitted once, after the true branch, and then cleared so later
		// statements do not repeat it.
		String reorgTable = getReorgTable();
		if (reorgTable != null) {
			buffer.append("call admin_cmd('REORG TABLE ");
			buffer.append(reorgTable);
			buffer.append("'); ");
			clearReorgTable();
		}
		if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
			buffer.append("ELSE ");
			enableSplitTag();
			for (int i = 0; i < stmt.falseStmtList.size(); i++) {
				buffer.append("SET SQL_STR='");
				context.put("isScriptContext", "1");
				int pos = buffer.length();
				SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
				formatStmt(block, itemStmt);
				buffer = handleComma(buffer, pos);
				handleSplitInIfStmt(buffer, pos);
				buffer.append("';");
				buffer.append("EXECUTE IMMEDIATE SQL_STR;");
				context.put("isScriptContext", null);
			}
			disableSplitTag();
		}

		buffer.append("END IF; ");
		// The line break separates the procedure body from the CALL and DROP that follow.
		buffer.append("END;\r\n");
		buffer.append("CALL ");
		if (needTemporarySchema()) {
			buffer.append(schema);
			buffer.append(".");
		}
		buffer.append(tempProcedureName);
		buffer.append("();\r\n");
		buffer.append("DROP PROCEDURE ");
		if (needTemporarySchema()) {
			buffer.append(schema);
			buffer.append(".");
		}
		buffer.append(tempProcedureName);
		buffer.append(";");
	}
	
}
