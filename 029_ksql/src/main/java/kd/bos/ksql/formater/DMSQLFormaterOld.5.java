package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHint;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

public class DMSQLFormaterOld extends SQLFormater {

	protected void format_TOCHAR_Invoke(SqlMethodInvokeExpr x) throws FormaterException {
		if (x.parameters.size() == 1) {
			if (x.parameters.get(0) instanceof SqlNullExpr) {
				formatNullExpr((SqlNullExpr) x.parameters.get(0));
			} else {
				buffer.append("TO_CHAR(");
				if (x.parameters.get(0) instanceof SqlDoubleExpr) {
					// The mask is built from the literal's own text so it has as many digits as
					// the literal. For example, "123.45" has length 6 and the dot at 3. The first
					// loop adds "99", then "0D", then 6-3-1 = 2 nines, giving '990D99'.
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
			// Only these three formats are accepted, matched ignoring case. The format is written
			// back as a fixed literal, and anything else throws.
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
			if (x.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
				if (x.parameters.get(2) instanceof SqlCharExpr) {
					buffer.append("TO_CHAR(");
					formatExpr((SqlExpr) x.parameters.get(0));
					buffer.append(", ");
					formatExpr((SqlExpr) x.parameters.get(2));
					buffer.append(")");
				} else if (x.parameters.get(2) instanceof SqlIntExpr) {
					buffer.append("Trim(TO_CHAR(");
					formatExpr((SqlExpr) x.parameters.get(0));
					// This mask allows 30 integer digits, the last forced to 0, then one 9 per
					// requested decimal place. For example, a value of 2 ends in '0D99'. Trim
					// removes the blank padding TO_CHAR writes in front of the number.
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

	protected void format_TO_DATE_Invoke(SqlMethodInvokeExpr expr) throws FormaterException {
		if (expr.parameters.size() != 1) {
			throw new FormaterException("ERROR");
		}
		String format = "'YYYY-MM-DD HH24:MI:SS'";
		if (expr.parameters.get(0) instanceof SqlCharExpr) {
			SqlCharExpr dateTimeSqlExpr = ((SqlCharExpr) expr.parameters.get(0));
			// The index must be greater than 0, so a leading dot does not select the timestamp
			// path. The format is chosen here but appended only after the argument, which is why
			// it is kept in a variable.
			if (dateTimeSqlExpr.text.indexOf(".") > 0) {
				buffer.append("TO_TIMESTAMP");
				buffer.append("(");
				format = "'YYYY-MM-DD HH24:MI:SS:FF9'";
				formatExpr(new SqlCharExpr(dateTimeSqlExpr.text));
			} else if (dateTimeSqlExpr.text.indexOf(":") < 0) {
				buffer.append("TO_DATE");
				buffer.append("(");
				// A date with no time part is padded to midnight so it matches the fixed
				// 'YYYY-MM-DD HH24:MI:SS' format. A trailing blank is reused so the result does
				// not get two separators.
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
		buffer.append(", ").append(format).append(")");
	}

	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr x, boolean appendBrace) throws FormaterException {
		if (x.operator == 21) {
			buffer.append("MOD(");
			formatExpr(x.left);
			buffer.append(", ");
			formatExpr(x.right);
			buffer.append(")");
			return;
		}
		if (x.operator == 13) {
			buffer.append("(");
			formatExpr(x.left);
			buffer.append(" IS NULL)");
			return;
		}
		if (x.operator == 41) {
			buffer.append("(");
			formatExpr(x.left);
			buffer.append(" IS NOT NULL)");
			return;
		}

		// string concatenation is written with ||
		if (x.operator == 0) {
			if ((x.left instanceof SqlCharExpr) || (x.left instanceof SqlNCharExpr)
					|| (x.right instanceof SqlCharExpr) || (x.right instanceof SqlNCharExpr)) {
				formatExpr(x.left);
				buffer.append(" || ");
				formatExpr(x.right);
				return;
			}

			if (x.left instanceof SqlMethodInvokeExpr) {
				SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) x.left;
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
		if (x.operator == 8) {
			if (appendBrace) {
				buffer.append("(");
			}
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
							if (binaryOpExpr.operator == 8) {
								if (binaryOpExpr.left instanceof SqlBinaryOpExpr) {
									SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) binaryOpExpr.left;
									if (binaryOpLeft.operator == 8) {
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
		if (x.operator == 10) {
			formatExpr(x.left);
			buffer.append(" = ");
			if ((x.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) x.left)
					&& (x.right instanceof SqlCharExpr)) {
				// The flag is set only while this one literal is written by formatChar and is
				// cleared right after, so later literals are not affected.
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) x.right);
				context.put("toUpperCase", null);
			} else {
				formatExpr(x.right);
			}
			return;
		}

		if (x.operator == 20) {
			formatExpr(x.left);
			buffer.append(".");
			formatExpr(x.right);
			return;
		}
		if (x.operator == 43) {
			// While this property is "true", the generic path formats the left operand with the
			// second argument false. It is reset to "false" once both sides are written.
			formaterContext.setProperty("binaryOpWithEscape", "true");
			formatExpr(x.left, false);
			buffer.append(" ESCAPE ");
			formatExpr(x.right, false);
			formaterContext.setProperty("binaryOpWithEscape", "false");
			return;
		}

		if (x.operator == 1) {
			formatExpr(x.left);
			buffer.append(" AS ");
			if (x.right instanceof SqlIdentifierExpr) {
				// Aliases are upper-cased. Character literals used as aliases are written bare,
				// without quotes.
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
		boolean binaryOpWithEscape = Boolean
				.parseBoolean((String) formaterContext.getProperty("binaryOpWithEscape"));
		if (binaryOpWithEscape) {
			formatExpr(x.left, false);
		} else {
			formatExpr(x.left);
		}
		switch (x.operator) {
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
			if ((x.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) x.left)
					&& (x.right instanceof SqlCharExpr)) {
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) x.right);
				context.put("toUpperCase", null);
				// This early return skips the common tail, so the closing parenthesis must be
				// added here.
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
		case 42:
			buffer.append(" || ");
			break;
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
		default:
			throw new FormaterException("not support");
		}
		formatExpr(x.right);
		if (appendBrace) {
			buffer.append(")");
		}
	}

	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr x) throws FormaterException {
		// PRIOR marks the parent-row column in a hierarchical CONNECT BY condition.
		buffer.append("PRIOR ");
		buffer.append(x.value);
	}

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
		// The hinted view-based form is used only when the first item is a subquery assignment
		// whose subquery carries hints. updateList must not be empty, because get(0) fails
		// otherwise.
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
			// The hints go on the UPDATE itself. In this branch the target table is not named
			// after UPDATE; it appears only inside the parenthesised select.
			buffer.append(getHints().formatHints(update.getHints(), update));
			
			buffer.append("(");
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) update.updateList.get(0);
			// This rewrites the subquery tree in place before it is formatted. It adds the update
			// table and WHERE, a BYPASS_UJVC hint, T_ aliases and V_ columns. Formatting the same
			// statement again would append the V_ columns a second time.
			formatSelectForUpdate(queryItem.subQuery, update, queryItem, tPrefix, vPrefix);

			formatSelectBase(queryItem.subQuery);

			buffer.append(") SET ");

			List cols = queryItem.columnList;
			for (int i = 0; i < cols.size(); i++) {
				buffer.append(i > 0 ? ", " : "");
				// Select item i, aliased KSQL_T_i, is paired with column i of columnList, aliased
				// KSQL_V_i. The select list and the column list must therefore have the same
				// length and order.
				buffer.append(vPrefix).append(i).append("=").append(tPrefix).append(i);
			}
		} else {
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

			if (update.tableSource != null) {
				throw new FormaterException("not support");
			}

			if (update.condition != null) {
				buffer.append(" WHERE ");
				formatExpr(update.condition);
			}
		}
	}

	private void formatSelectForUpdate(SqlSelectBase select, SqlUpdate update, SubQueryUpdateItem queryItem, String tPrefix, String vPrefix) {
		if (select instanceof SqlSelect) {
			SqlSelect sSelect = (SqlSelect) select;
			// The update table is added to the subquery's sources only if it is not already there.
			// If the subquery has no source, the table becomes the source. Otherwise it becomes
			// the left side of a join, type 4, with the existing source.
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
			// The update's WHERE is combined with the subquery's own condition using operator 7,
			// which is AND.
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
			sSelect.getHints().add(0, new KHint("BYPASS_UJVC"));
			for (int i = 0; i < sSelect.selectList.size(); i++) {
				SqlSelectItem item = (SqlSelectItem) sSelect.selectList.get(i);
				item.alias = tPrefix + i;
			}

			// The V_ columns are qualified by the table alias, or by the table name when the alias
			// is null or blank.
			String name = update.updateTable.alias;
			if (name == null || name.trim().length() == 0) {
				name = update.updateTable.name;
			}
			for (int i = 0; i < queryItem.columnList.size(); i++) {
				SqlSelectItem item = new SqlSelectItem();
				item.alias = vPrefix + i;
				SqlBinaryOpExpr expr = new SqlBinaryOpExpr();
				expr.operator = 20;
				expr.left = new SqlIdentifierExpr(name);
				expr.right = new SqlIdentifierExpr((String) queryItem.columnList.get(i));
				item.expr = expr;
				sSelect.selectList.add(item);
			}
		} else if (select instanceof SqlUnionSelect) {
			// In a union, each branch is rewritten separately and receives the same T_ aliases, V_
			// columns and condition.
			SqlUnionSelect unionSelect = (SqlUnionSelect) select;
			formatSelectForUpdate(unionSelect.left, update, queryItem, tPrefix, vPrefix);
			formatSelectForUpdate(unionSelect.right, update, queryItem, tPrefix, vPrefix);
		}
	}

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

	private boolean tableSourceExist(SqlTableSourceBase selectBase, String name, String alais) {
		if (selectBase instanceof SqlTableSource) {
			SqlTableSource ts = (SqlTableSource) selectBase;
			// Names match ignoring case, but aliases must match exactly. When no alias is given,
			// only a source without an alias counts as a match.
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
}
