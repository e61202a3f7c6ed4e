/*
 * Renders a parsed KSQL statement tree as SQL text for the target database by overriding the
 * per-node hooks of SQLFormater, each of which appends to the shared buffer as it walks its node.
 * Statement hooks write their own keywords and pass child expressions, table sources and column
 * definitions to the expression, table-source and data-type helpers, which recurse as needed.
 * Symbolic system tables and columns named by Token constants are rewritten to information_schema
 * views, pg_indexes or catalog column names, and string literals compared with those columns are
 * lowercased. formatSelect records the output column names of a select in formaterContext under
 * "realColumnNames". Two instance fields carry state between nested calls: one gates that
 * recording, and one tells identifier formatting that the current select list reads the index
 * table.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * Dialect formatter in which output order matters: text already in the buffer is read back later
 * (formatIdentifierExpr and formatColumnDefForAlterColumnNotNull search it), so the hooks depend
 * on being called in the order the statement is written.
 */
public class KingBaseSQLFormater extends SQLFormater {

	/**
	 * Gate for recording select column names into formaterContext. It starts true, is and-ed with
	 * the options flag in each formatSelect, is cleared when a select list holds a star, and is
	 * switched off temporarily while a select item's expression is written so that nested selects
	 * do not record their own names.
	 */
	private boolean saveColumnName2Context = true;

	/**
	 * True while formatSelect writes the select list of a select whose source is the index system
	 * table, whose FROM is not yet in the buffer at that point.
	 */
	private boolean selectFromIndexes = false;

	public KingBaseSQLFormater() {
		this(null);
	}

	public KingBaseSQLFormater(StringBuilder sb) {
		super(sb);
	}

	@Override
	protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
		// Lists the base tables of the public schema as one name column, ordered by name; nothing
		// in the statement node changes the text.
		String sql = "select table_name as name from information_schema.tables "
				+ "where table_schema ='public' "
				+ "and table_type = 'BASE TABLE' order by table_name";
		buffer.append(sql);
	}

	@Override
	protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
		// Describes the columns of the public schema with type, length, precision, scale and
		// nullability, renaming several of them, for example numeric_precision to data_precision
		// and is_nullable to nullable.
		String sql = "select column_name, data_type, character_maximum_length default_length,"
				+ " numeric_precision as data_precision,"
				+ "numeric_scale data_scale, is_nullable nullable, table_name  from information_schema.columns "
				+ "where table_schema ='public' ";
		// The filter is added only for a non-empty name, which is lowercased first; a null or
		// empty name lists the columns of every table in the schema.
		if (stmt.tableName != null && stmt.tableName.length() != 0) {
			// 转义单引号，避免表名破坏SQL字面量
			sql += "and table_name = '" + stmt.tableName.toLowerCase().replace("'", "''") + "' ";
		}

		buffer.append(sql);
	}

	/**
	 * 格式化存储过程
	 * 
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
		// Emits CALL name (args), with each argument written through formatExpr; an empty
		// parameter list still yields the parentheses, e.g. CALL p ().
		buffer.append("CALL ");
		buffer.append(stmt.processName);
		buffer.append(" (");
		if (stmt.paramList.size() != 0) {
			// The flag is false only before the first argument, so a comma goes between arguments
			// and never before the first or after the last; the same idiom recurs throughout this
			// class.
			boolean flag = false;
			for (Object e : stmt.paramList) {
				if (flag) {
					buffer.append(", ");
				}
				formatExpr((SqlExpr) e);
				flag = true;
			}
		}
		buffer.append(')');
	}

	/**
	 * 删除视图
	 * 
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException {
		// The view name is written as given and is not lowercased, unlike table names elsewhere in
		// this class.
		buffer.append("DROP VIEW ");
		buffer.append(stmt.viewName);
		buffer.append(" CASCADE ");// 类似oracle的强制删除表
	}

	/**
	 * 格式化列定义
	 *
	 * @param column
	 * @throws FormaterException
	 */
	@Override
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		// A missing name fails before anything of this column is appended.
		if (column.name == null) {
			throw new FormaterException("column name is null");
		}
		// A limit of -1 turns the length check off; otherwise a name longer than the limit is
		// rejected, with the limit and the name in the message.
		if (max_length_of_column_name != -1 && column.name != null
				&& column.name.length() > max_length_of_column_name) {
			throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '"
					+ column.name + "'");
		}

		// Column names are lowercased, so a definition named FID is written fid.
		buffer.append(column.name.toLowerCase());
		buffer.append(" ");

		addColumnDataType(column);

		// TRUE writes NULL except on a primary-key column, FALSE writes NOT NULL, and a null
		// allowNull writes no nullability clause at all.
		if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
			if (column.isPrimaryKey == false) {
				buffer.append(" NULL");
			}
		} else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
			buffer.append(" NOT NULL");
		} else {
			DisCardUtil.discard();
		}

		// The clause order is fixed: type, nullability, DEFAULT, CONSTRAINT name, PRIMARY KEY,
		// UNIQUE, CHECK; the constraint name is validated before it is written.
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		if (column.containtName != null && column.containtName.length() != 0) {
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

	/**
	 * 更改表
	 *
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	protected final void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
		// Emits one ALTER TABLE for the single item the statement holds, with the table name
		// lowercased; the class of the item picks the form.
		buffer.append("ALTER TABLE ");
		buffer.append(stmt.tableName.toLowerCase());

		if (stmt.item instanceof SqlAlterTableAddItem) {
			SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
			// Every added column and table constraint gets its own ADD, so two columns and one
			// constraint give ADD a ..., ADD b ..., ADD CONSTRAINT ....
			buffer.append(" ADD ");
			Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;

			// 添加列
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ADD ");
				}
				SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
				formatColumnDef(columnDef);
				flag = true;
			}

			// 添加table约束
			iterator = addColumnDefItem.constraintItemList.iterator();
			// The flag carries over from the column loop, so the first constraint after the
			// columns is still preceded by ", ADD ".
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ADD ");
				}
				flag = true;
				SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
				try {
					formatTableConstraint(constraint);
				} catch (FormaterException ex) {
					throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName + "', " + ex.getMessage(),
							ex);
				}
			}
		} else if (stmt.item instanceof SqlAlterTableDropItem) {
			SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
			// Drop items are bare names: COLUMN is written once before the first name, so two
			// columns give DROP COLUMN a, b.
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
			// Constraint names follow the same pattern, with CONSTRAINT written once before the
			// first name; the flag is reset so the comma logic starts fresh.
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
		}else if (stmt.item instanceof SqlAlterTableAlterColumnItem) {
				SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
				buffer.append(" ALTER COLUMN ");
				// The column is written as ALTER COLUMN name type ..., and a NOT NULL change, when
				// requested, is appended afterwards as a second statement.
				formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);
				formatColumnDefForAlterColumnNotNull(stmt,alterColumnDefItem.columnDef);
		}
		else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
				SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
				// Sets a column default as ALTER COLUMN name SET DEFAULT value, with the column
				// name written as given.
				buffer.append(" ALTER COLUMN ");
				buffer.append(addDefaultItem.columnName);
				buffer.append(" SET DEFAULT ");
				formatExpr(addDefaultItem.value);
		}

		else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
							SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
							// Removes a column default; the column name is written as given.
							buffer.append(" ALTER COLUMN ");
							buffer.append(dropDefaultItem.columnName);
							buffer.append(" DROP DEFAULT");
		}

		else {
			// Any other item kind is rejected after ALTER TABLE and the table name are already in
			// the buffer.
			throw new FormaterException("TODO");
		}
	}

	/**
	 * 格式化日期类型
	 *
	 * @param expr
	 * @throws FormaterException
	 */
	@Override
	protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {

		// Writes a quoted literal and pads each field below 10 with a leading 0, so a month of 3
		// becomes -03, 12 stays -12, and an hour of 0 becomes 00.
		if (expr.getYear() < 10) {
			buffer.append("'0");
		} else {
			buffer.append("'");
		}
		// The year gets at most one pad digit, so a year of 7 is written 07 and a three-digit year
		// is written without padding.
		buffer.append(expr.getYear());

		if (expr.getMonth() < 10) {
			buffer.append("-0");
		} else {
			buffer.append("-");
		}
		buffer.append(expr.getMonth());

		if (expr.getDate() < 10) {
			buffer.append("-0");
		} else {
			buffer.append("-");
		}
		buffer.append(expr.getDate());

		if (expr.getHour() < 10) {
			buffer.append(" 0");
		} else {
			buffer.append(" ");
		}
		buffer.append(expr.getHour());

		if (expr.getMinute() < 10) {
			buffer.append(":0");
		} else {
			buffer.append(":");
		}
		buffer.append(expr.getMinute());

		if (expr.getSecond() < 10) {
			buffer.append(":0");
		} else {
			buffer.append(":");
		}
		buffer.append(expr.getSecond());

		buffer.append("'");

	}

	/**
	 * 格式化SELECT结构
	 * @param select
	 * @throws FormaterException
	 */
	@Override
	protected void formatSelect(SqlSelect select) throws FormaterException {
		// SELECT INTO is rewritten as CREATE TABLE new_table AS SELECT ....
		if (select.into != null) {
			buffer.append("CREATE TABLE ");
			buffer.append(select.into.new_table);
			buffer.append(" AS ");
		}
		// A row limit combined with ORDER BY wraps the query in SELECT * FROM ( ... ) L_JOBS; for
		// example, limit 10 and offset 20 with ORDER BY a give SELECT * FROM (SELECT ... ORDER BY
		// a ASC) L_JOBS LIMIT 10 OFFSET 20. A rowCount of -1 means no limit.
		if (select.limit != null && select.limit.rowCount != -1 && select.orderBy.size() != 0) {
			buffer.append("SELECT * FROM (SELECT ");
		} else {
			buffer.append("SELECT ");
		}
		// A distinct value of 1 writes DISTINCT, 0 writes nothing because ALL is the default, and
		// any other value is rejected after SELECT has been written.
		if (select.distinct == 1) {
			buffer.append("DISTINCT ");
		} else if (select.distinct == 0) {
			// 目前不用处理
			// SQL标准定义ALL是DISTINCT的反义词，默认已经是ALL
			DisCardUtil.discard();
		} else {
			throw new FormaterException("distinct option not support.");
		}
		// Recording stays on only if it was on and the options allow it; once false, it stays
		// false for this formatter, because the restores below set it back to true only when it
		// was true on entry.
		saveColumnName2Context = saveColumnName2Context && options != null && options.isSaveColumnName2Context();
		// The flag is saved here and restored after the select list, so a nested select cannot
		// leave its own value in place for the outer one.
		boolean outerSelectFromIndexes = selectFromIndexes;
		// Only a simple table source is tested, with the name compared ignoring case; a join or
		// subquery source leaves the flag false.
		selectFromIndexes = select.tableSource instanceof SqlTableSource
				&& ((SqlTableSource) select.tableSource).name.equalsIgnoreCase(Token.SYSINDEXES.value);
		// Names recorded for this select list in select-list order: upper-cased aliases, or the
		// bare column names of unaliased items.
		ArrayList<String> realColumnNames = new ArrayList<String>();
		boolean flag = false;
		for (Iterator iterator = select.selectList.iterator(); iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}

			SqlSelectItem item = (SqlSelectItem) iterator.next();

			// An aliased item writes expr AS alias with the alias lowercased; the alias with its
			// quotes or brackets removed and upper-cased is what gets recorded.
			if (item.alias != null && item.alias.length() != 0) {
				if (item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
					// A character literal with an alias is cast to VARCHAR, so 'x' AS c becomes
					// CAST('x' AS VARCHAR) AS c.
					buffer.append("CAST(");
					formatExpr(item.expr);
					buffer.append(" AS VARCHAR)");
				} else {


						// Recording is turned off while the item's expression is written, so a
						// subquery inside the item can neither record its own list nor clear the
						// flag for this select; it is turned back on afterwards only if it was on
						// before.
						boolean currentSaveColumnName2Context = saveColumnName2Context;
						if (currentSaveColumnName2Context) {
							this.saveColumnName2Context = false;
						}
						formatExpr(item.expr);
						if (currentSaveColumnName2Context) {
							this.saveColumnName2Context = true;
						}

				}

				buffer.append(" AS ");
				buffer.append(item.alias.toLowerCase());
				// For example, an alias Amount records AMOUNT, and an alias [qty] records QTY once
				// the brackets are stripped.
				if (saveColumnName2Context) {
					realColumnNames.add(parseRealNameOrAlias(item.alias).toUpperCase());
				}
			} else {
					boolean currentSaveColumnName2Context = saveColumnName2Context;
					if (currentSaveColumnName2Context) {
						this.saveColumnName2Context = false;
					}

					// Unaliased items go through the two-argument formatExpr with false, whereas
					// aliased items use the one-argument form.
					formatExpr(item.expr, false);

					if (currentSaveColumnName2Context) {
						this.saveColumnName2Context = true;
					}



				// item has no alias: record the column name itself
				if (saveColumnName2Context) {
					String columnName;
					// The recorded name comes from the expression text: an identifier loses its
					// surrounding quotes or brackets, a binary operator such as t.fid contributes
					// only its right side fid, and anything else is recorded as its whole toString
					// text without upper-casing.
					if (item.expr.type == SqlExpr.IDENTIFIER) {
						columnName = parseRealNameOrAlias(item.expr.toString());
					} else if (item.expr.type == SqlExpr.BINARY_OP) {
						columnName = parseRealNameOrAlias(((SqlBinaryOpExpr)item.expr).right.toString());
					} else {
						columnName = item.expr.toString();
					}

					// A name beginning with the multiply token marks a select *, whose columns are
					// not known here, so recording stops for this select and later ones; the star
					// is still added to this local list, which is then never stored.
					if (columnName.startsWith(Token.MulToken.value)) {
						// select * in sub query
						// don't need realColumnNames and remove save function
						saveColumnName2Context = false;
					}
					realColumnNames.add(columnName);
				}
			}

			flag = true;
		}

		// Restored before FROM is written; once FROM for the index table is in the buffer,
		// formatIdentifierExpr finds pg_indexes in the buffer text instead.
		selectFromIndexes = outerSelectFromIndexes;

		// The first select to store a list wins: a select formatted later with the same context
		// does not replace it.
		if (formaterContext.getProperty("realColumnNames") == null) {
			if (saveColumnName2Context) {
				formaterContext.setProperty("realColumnNames", realColumnNames);
			}
		}

		// A select with no table source writes no FROM, e.g. SELECT 1.
		if (select.tableSource != null) {
			buffer.append(" FROM ");
			formatTableSource(select.tableSource);
		}

		if (select.condition != null) {
			buffer.append(" WHERE ");
			formatExpr(select.condition);
		}

		// Hierarchical query clauses are rejected after the select list, FROM and WHERE have
		// already been appended.
		if (select.hierarchicalQueryClause != null) {
			// hierarchicalQueryClause 无论如何都不支持
			throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
		}

		// Group-by expressions are separated by commas, with the shared flag reset first.
		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY ");
			flag = false;
			for (Iterator iterator = select.groupBy.iterator(); iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				SqlExpr expr = (SqlExpr) iterator.next();
				formatExpr(expr);
				flag = true;
			}
		}

		if (select.having != null) {
			buffer.append(" HAVING ");
			formatExpr(select.having);
		}

		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY ");
			flag = false;
			for (Iterator iterator1 = select.orderBy.iterator(); iterator1.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator1.next();
				formatExpr(orderByIterm.expr);
				// Mode 0 writes ASC and every other mode writes DESC, so each order-by item always
				// carries an explicit direction.
				if (orderByIterm.mode == 0) {
					buffer.append(" ASC");
				} else {
					buffer.append(" DESC");
				}
				flag = true;
			}
		}

		// LIMIT closes the wrapper opened at the start when ORDER BY is present, so the two checks
		// have to stay in step: both test rowCount != -1 and a non-empty orderBy.
		if (select.limit != null && select.limit.rowCount != -1) {
			if (select.orderBy.size() != 0) {
				buffer.append(") L_JOBS LIMIT ");
			} else {
				buffer.append(" LIMIT ");
			}
			buffer.append(select.limit.rowCount);
			// Percent limits are rejected only after the row count has been written.
			if (select.limit.type == SqlSelectLimit.Percent) {
				throw new FormaterException("Not support");
			}
			// OFFSET is written only for a non-zero offset, so limit 5 with offset 0 gives LIMIT
			// 5.
			if (select.limit.offset != 0) {
				buffer.append(" OFFSET ");
				buffer.append(select.limit.offset);
			}
		}
	}

	/**
	 * Strips one pair of surrounding double quotes or square brackets, so "fid" and [fid] both
	 * give fid and a plain fid stays fid, while a mixed pair such as "fid] is kept. The name has
	 * to be non-empty, since charAt(0) throws on an empty string.
	 */
	private String parseRealNameOrAlias(String columnName) {
		boolean removeFirstAndLast = (columnName.charAt(0) == '"' && columnName.charAt(columnName.length() - 1) == '"');

		removeFirstAndLast = removeFirstAndLast || (columnName.charAt(0) == '[' && columnName.charAt(columnName.length() - 1) == ']');

		if (removeFirstAndLast) {
			columnName = columnName.substring(1, columnName.length() - 1);
		}
		return columnName;
	}

	/**
	 * Writes a select list the way formatSelect does, but records aliases as written and bare
	 * items as their toString text; it returns true when at least one item was written and false
	 * for an empty list.
	 */
	private boolean formatSelectColumnList(SqlSelect select) throws FormaterException {
		boolean flag = false;
		ArrayList<String> realColumnNames = new ArrayList<String>();
		boolean hasStar = false;
		for (Iterator iterator = select.selectList.iterator(); iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}

			SqlSelectItem item = (SqlSelectItem) iterator.next();

			if (item.alias != null && item.alias.length() != 0) {
				if (item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
					buffer.append("CAST(");
					formatExpr(item.expr);
					buffer.append(" AS VARCHAR)");
				} else {
					formatExpr(item.expr);
				}
				buffer.append(" AS ");
				buffer.append(item.alias.toLowerCase());
				realColumnNames.add(item.alias);
			} else {
				formatExpr(item.expr, false);
				realColumnNames.add(item.expr.toString());
			}

			flag = true;
		}

		// The context list is replaced only when one is already stored; when none is stored, the
		// names gathered here are dropped.
		if (formaterContext.getProperty("realColumnNames") != null) {
			formaterContext.setProperty("realColumnNames", realColumnNames);
		}

		return flag;
	}

	/**
	 * 格式化方法调用
	 * @param expr
	 * @throws FormaterException
	 */
	@Override
	protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
		// A method with an owner is written as owner followed by a dot and then the translated
		// call; the owner goes through formatExpr.
		if (expr.owner != null) {
			formatExpr(expr.owner);
			buffer.append('.');
		}

		// The name is upper-cased with a fixed English locale, so the matching below does not
		// depend on the JVM default locale, and spellings such as abs or Abs select the same
		// branch.
		String  methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

		// Most recognised functions check their argument count and throw
		// FormaterException("ERROR") on any other count; names matched by no branch fall through
		// to the handler for unknown methods at the end.
		if (methodNameI.compareTo("ABS") == 0) { // 绝对值
			if (expr.parameters.size() == 1) {
				buffer.append("ABS(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ACOS") == 0) { // 计算反余弦
			if (expr.parameters.size() == 1) {
				buffer.append("ACOS(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ASIN") == 0) { // 计算反正弦,返回arc中角度的反正弦
			if (expr.parameters.size() == 1) {
				buffer.append("ASIN(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ATAN") == 0) { // 计算反正切,返回arc中角度的反正切
			if (expr.parameters.size() == 1) {
				buffer.append("ATAN(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ATN2") == 0) { // 计算反正切,返回arc中角度的反正切
			if (expr.parameters.size() == 2) {
				buffer.append("ATN2(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CEILING") == 0) { // 返回大于或等于expr的最小整数值
			if (expr.parameters.size() == 1) {
				buffer.append("CEILING(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("COS") == 0) { // 计算余弦,返回radians中的角度的余弦
			if (expr.parameters.size() == 1) {
				buffer.append("COS(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("EXP") == 0) { // 计算底数,返回e的n次方的值
			if (expr.parameters.size() == 1) {
				buffer.append("EXP(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("FLOOR") == 0) { // 返回expr值的最大整数值
			if (expr.parameters.size() == 1) {
				buffer.append("FLOOR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}else  if (methodNameI.compareTo("MOD") == 0) {
			// MOD(a, b) becomes the operator form (a % b), and the parentheses keep it a single
			// operand inside a larger expression.
			if (expr.parameters.size() == 2) {
				buffer.append("(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" % ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}
		 else if (methodNameI.compareTo("LOG") == 0) { // 计算自然对数.返回x参数的对数
			// LOG with one argument is written as LN, the natural logarithm, so LOG(x) gives
			// LN(x).
			if (expr.parameters.size() == 1) {
				buffer.append("LN(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("POWER") == 0) { // 返回乘m次方值的结果
			if (expr.parameters.size() == 2) {
				buffer.append("POWER(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ROUND") == 0) { // 按照指定的小数位将某个值进行舍入
			// Two arguments pass through as ROUND(x, n). A third integer argument selects the
			// function: 0 keeps ROUND and any other value gives TRUNC, so ROUND(x, 2, 1) becomes
			// TRUNC(x, 2). A non-integer third argument is rejected.
			final int length = expr.parameters.size();
			if (length == 2) {
				buffer.append("ROUND(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else if (length == 3) {
				SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
				if (thirdExpr instanceof SqlIntExpr) {
					// The literal's text is parsed, so a value outside the int range makes
					// parseInt throw NumberFormatException rather than FormaterException.
					int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
					if (val == 0) {
						buffer.append("ROUND(");
						formatExpr(((SqlExpr)expr.parameters.get(0)));
						buffer.append(", ");
						formatExpr(((SqlExpr)expr.parameters.get(1)));
						buffer.append(")");
					} else {
						buffer.append("TRUNC(");
						formatExpr(((SqlExpr)expr.parameters.get(0)));
						buffer.append(", ");
						formatExpr(((SqlExpr)expr.parameters.get(1)));
						buffer.append(")");
					}
				} else {
					throw new FormaterException("ERROR");
				}
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareToIgnoreCase("SIGN") == 0) { // 返回某个值的符号
			if (expr.parameters.size() == 1) {
				buffer.append("SIGN(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}

		} else if (methodNameI.compareTo("SIN") == 0) { // 计算正弦
			if (expr.parameters.size() == 1) {
				buffer.append("SIN(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SQRT") == 0) { // 计算平方根
			if (expr.parameters.size() == 1) {
				buffer.append("SQRT(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TAN") == 0) { // 计算正切,计算值的正切.以弧度为单位
			if (expr.parameters.size() == 1) {
				buffer.append("TAN(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CONVERT") == 0) { // 转换类型
			// In CONVERT(type, value) the first argument has to be a type identifier. DATETIME
			// parses the value with TO_TIMESTAMP and the fixed mask YYYY-MM-DD HH24:MI:SS, the
			// four character types write the value unchanged, and any other type is rejected.
			if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
				SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
				if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
					buffer.append("TO_TIMESTAMP(");
					formatExpr(((SqlExpr)expr.parameters.get(1)));
					buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
				} else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
						|| identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
						|| identExpr.value.compareToIgnoreCase("CHAR") == 0
						|| identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
					formatExpr(((SqlExpr)expr.parameters.get(1)));
				} else {
					throw new FormaterException("TODO");
				}
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CURDATE") == 0) {
			if (expr.parameters.size() == 0) {
				// CURDATE maps to current_date and CURTIME maps to now(); both take no arguments.
				buffer.append("current_date");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CURTIME") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("now()");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DATEADD") == 0) {
			// The two-argument form treats the second argument as a number of seconds, so
			// DATEADD(d, 90) gives d + 90 * interval '1 second'.
			if (expr.parameters.size() == 2) {
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" + ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" * ").append("interval ");
				buffer.append("'1 second'");
			} else if (expr.parameters.size() == 3) {
				formatExpr(((SqlExpr)expr.parameters.get(2)));
				buffer.append(" + ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" * interval ");
				buffer.append("'1 ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append("'");
			}
		} else if (methodNameI.compareTo("DATEDIFF") == 0) { // 返回startdate-endate的差值
			int len = expr.parameters.size(); //TODO 可以抽象记录在SqlMethodInvokeExpr的方法 如：如果需要多次判断的话
			// The two-argument form returns whole seconds: the epoch of (second - first), truncated.
			// The arguments are subtracted in reverse order of appearance.
			if (len == 2) {
				buffer.append("trunc(date_part(");
				buffer.append("'epoch',(");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" - ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")))");
			} else if (len == 3) {
					// The three-argument form DATEDIFF(part, start, end) needs an identifier as
					// the datepart, upper-cased with the English locale, and always subtracts
					// start from end; an empty or non-identifier part is rejected.
					String datepart;
					SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
					if (datepartExpr instanceof SqlIdentifierExpr) {
						datepart = ((SqlIdentifierExpr) datepartExpr).value;
					} else {
						throw new FormaterException("illegal datepart.");
					}
					if (datepart == null || datepart.length() == 0) {
						throw new FormaterException("illegal datepart.");
					}
					datepart = datepart.toUpperCase(Locale.ENGLISH);
					if ("YEAR".equals(datepart) || "YY".equals(datepart)
							|| "YYYY".equals(datepart)) {
						// Years count whole elapsed years through age(end, start), so a span of
						// one year and eleven months gives 1.
						buffer.append("date_part('year',age(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(",");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
					} else if ("MONTH".equals(datepart) || "MM".equals(datepart)
						|| "M".equals(datepart)){
						// Months are years times 12 plus the month field of the same age()
						// interval, so two years and three months give 2*12 + 3 = 27.
						buffer.append("(date_part('year',age(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(",");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))*12 ");
						buffer.append(" + date_part('month',age(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(",");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")))");
					} else if ("DAY".equals(datepart) || "DD".equals(datepart)
						|| "D".equals(datepart)) {
						// DAY takes the day field of end - start, so a difference of 1 day and 12
						// hours gives 1.
						buffer.append("date_part('day',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
					} else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
						// Hours and minutes divide the interval's total seconds (its epoch) by
						// 3600 or 60 and truncate, and seconds truncate the epoch itself; 5400
						// seconds give trunc(1.5) = 1 hour, or 90 minutes.
						buffer.append("trunc(date_part('epoch',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
						buffer.append(" / 3600)");
					} else if ("MINUTE".equals(datepart) || "MI".equals(datepart)
							|| "N".equals(datepart)) {
						buffer.append("trunc(date_part('epoch',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
						buffer.append(" / 60)");
					} else if ("SECOND".equals(datepart) || "SS".equals(datepart)
							|| "S".equals(datepart)) {
						buffer.append("trunc(date_part('epoch',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
						buffer.append(")");
					} else {
						throw new FormaterException("not support datepart:" + datepart);
					}
				 } else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DATENAME") == 0) {
			// DATENAME(part, date) maps each group of datepart aliases to a DATE_PART field name;
			// for example, QQ and Q give 'quarter', and DY and Y give 'doy'. Only the two-argument
			// form is accepted.
			int len = expr.parameters.size();
			if (len == 2) {
				String datepart;
				SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
				if (datepartExpr instanceof SqlIdentifierExpr) {
					datepart = ((SqlIdentifierExpr) datepartExpr).value;
				} else {
					// 非标识符的datepart不输出任何内容
					return;
				}
				if (datepart == null || datepart.length() == 0) {
					throw new FormaterException("illegal datepart.");
				}
				datepart = datepart.toUpperCase(Locale.ENGLISH);
				if ("YEAR".equals(datepart) || "YY".equals(datepart)
						|| "YYYY".equals(datepart)) {
					buffer.append("DATE_PART('year', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("MONTH".equals(datepart) || "MM".equals(datepart)
						|| "M".equals(datepart)) {
					buffer.append("DATE_PART('month', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("QUARTER".equals(datepart) || "QQ".equals(datepart)
						|| "Q".equals(datepart)) {
					buffer.append("DATE_PART('quarter', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart)
						|| "Y".equals(datepart)) {
					buffer.append("DATE_PART('doy', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("DAY".equals(datepart) || "DD".equals(datepart)
						|| "D".equals(datepart)) {
					buffer.append("DATE_PART('day', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("WEEK".equals(datepart) || "WK".equals(datepart)
						|| "WW".equals(datepart)) {
					// The week field is shifted by one, so a date in week 1 yields 2.
					buffer.append("DATE_PART('week', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(") + 1");
				} else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
					buffer.append("DATE_PART('hour', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("MINUTE".equals(datepart) || "MI".equals(datepart)
						|| "N".equals(datepart)) {
					buffer.append("DATE_PART('minute', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if ("SECOND".equals(datepart) || "SS".equals(datepart)
						|| "S".equals(datepart)) {
					buffer.append("DATE_PART('second', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else {
					throw new FormaterException("not support datepart:" + datepart);
				}
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYNAME") == 0) {
			if (expr.parameters.size() == 1) {
				// DAYNAME formats the date with the Day pattern of TO_CHAR; MONTHNAME below uses
				// the Month pattern the same way.
				buffer.append("TO_CHAR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", 'Day')");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('day', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFWEEK") == 0) { // 返回ISO星期几,星期一为1,星期天为7
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('isodow', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFYEAR") == 0) { // 返回日期中的日期 范围在1到366之间
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('doy', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("GETDATE") == 0) { // 返回入当前系统的日期和时间
			if (expr.parameters.size() == 0) {
				// GETDATE and NOW both map to LOCALTIMESTAMP, a timestamp without time zone, while
				// CURTIME above maps to now().
				buffer.append("LOCALTIMESTAMP");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("HOUR") == 0) { // 返回日期中的小时部分
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('hour', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MINUTE") == 0) { // 返回日期中的分钟部分
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('minute', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTH") == 0) { // 返回date中的月份部分
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('month', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTHNAME") == 0) { // 返回当前日期中表示月份的字符串
			if (expr.parameters.size() == 1) {
				buffer.append("to_char(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(",'Month')");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NOW") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("LOCALTIMESTAMP");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("QUARTER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('quarter', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SECOND") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('second', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("WEEK") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('week', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("YEAR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('year', ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_DATE") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_DATE takes exactly one argument and is written as a cast to TIMESTAMP; no
				// format mask is passed.
				buffer.append("CAST(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" AS TIMESTAMP)");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
			if (expr.parameters.size() == 2) {
				// MONTHS_BETWEEN(a, b) is rewritten as DATEDIFF(MM, b, a), with the arguments
				// swapped; the output is the DATEDIFF call text itself, not the translation that
				// the DATEDIFF branch above produces.
				buffer.append("DATEDIFF(MM, ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
			if (expr.parameters.size() == 2) {
				// The date operand has to be a binary operation or an identifier, so a literal or
				// a function call is rejected. The amount is written inside a quoted interval
				// literal, so ADD_MONTHS(d, 3) gives d + '3 month'.
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr(((SqlExpr)expr.parameters.get(0)));
				} else {
					throw new FormaterException("ADD_MONTHS parameter(0) error");
				}

				buffer.append(" + '");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" month'");

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_YEARS") == 0) {
			if (expr.parameters.size() == 2) {
				// Same shape as ADD_MONTHS with the unit year; the day, hour, minute and second
				// variants below differ only in the unit word.
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr(((SqlExpr)expr.parameters.get(0)));
				} else {
					throw new FormaterException("ADD_YEARS parameter(0) error");
				}

				buffer.append(" + '");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" year'");

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_DAYS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr(((SqlExpr)expr.parameters.get(0)));
				} else {
					throw new FormaterException("ADD_DAYS parameter(0) error");
				}

				buffer.append(" + '");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" day'");

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_HOURS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr(((SqlExpr)expr.parameters.get(0)));
				} else {
					throw new FormaterException("ADD_HOURS parameter(0) error");
				}

				buffer.append(" + '");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" hour'");

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr(((SqlExpr)expr.parameters.get(0)));
				} else {
					throw new FormaterException("ADD_MINUTES parameter(0) error");
				}

				buffer.append(" + '");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" minute'");

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr(((SqlExpr)expr.parameters.get(0)));
				} else {
					throw new FormaterException("ADD_SECONDS parameter(0) error");
				}

				buffer.append(" + '");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" second'");

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ASCII") == 0) { // 生成0-255范围内字符的ASCII值
			// ASCII and CHAR pass through unchanged, with one argument each.
			if (expr.parameters.size() == 1) {
				buffer.append("ASCII(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CHAR") == 0) { // 生成0-255范围内整型代码的字符值
			if (expr.parameters.size() == 1) {
				buffer.append("CHAR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) { // 返回字符串从指定位置开始的第一次出现的起始点
			if (expr.parameters.size() == 2) {
				// CHARINDEX(needle, haystack) becomes POSITION(needle IN haystack), which gives 0
				// when the needle is not found and a 1-based position otherwise.
				buffer.append("POSITION(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" IN ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else if(expr.parameters.size() == 3){
				// With a start position, the search runs on SUBSTRING(haystack from start), and
				// the start is appended as its toString text rather than through formatExpr. The
				// result counts from the start position: CHARINDEX('b', 'abcb', 3) searches 'cb'
				// and yields 2.
				buffer.append("POSITION(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" IN ");
				buffer.append("SUBSTRING(");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" from ");
				buffer.append(((SqlExpr)expr.parameters.get(2)));
				buffer.append("))");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NEWID") == 0) {
			if (expr.parameters.size() == 0) {
				// NEWID() is wrapped in LOWER(...), so the generated text comes out in lower case.
				buffer.append("LOWER(NEWID())");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NEWBOSID") == 0) {
			// NEWBOSID takes exactly one argument and has its own error message.
			if (expr.parameters.size() == 1) {
				buffer.append("NEWBOSID(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("Unrecognized parameters");
			}
		} else if (methodNameI.compareTo("CONCAT") == 0) {
			// CONCAT takes one or more arguments: it writes all but the last, each followed by ",
			// ", and then the last. With one argument the loop runs zero times and gives
			// CONCAT(a); zero arguments are rejected with the count in the message.
			if (expr.parameters.size() >= 1) {
				buffer.append("CONCAT(");
				final int ps = expr.parameters.size() - 1;
				for (int pi = 0; pi < ps; pi++) {
					formatExpr(((SqlExpr)expr.parameters.get(pi)));
					buffer.append(", ");
				}
				formatExpr(((SqlExpr)expr.parameters.get(expr.parameters.size() - 1)));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareToIgnoreCase("LEFT") == 0) {
			if (expr.parameters.size() == 2) {
				// LEFT(s, n) becomes SUBSTR(s, 1, n); the name test ignores case.
				buffer.append("SUBSTR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", 1, ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LEN") == 0) {
			if (expr.parameters.size() == 1) {
				// LEN and LENGTH both map to CHAR_LENGTH, which counts characters rather than
				// bytes.
				buffer.append("CHAR_LENGTH(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LENGTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("CHAR_LENGTH(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LOWER") == 0) {
			if (expr.parameters.size() == 1) {
				// LOWER and LCASE map to LOWER, and UPPER and UCASE below map to UPPER.
				buffer.append("LOWER(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LCASE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LOWER(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LTRIM") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LTRIM(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("REPLACE") == 0) {
			if (expr.parameters.size() == 3) {
				buffer.append("REPLACE(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(2)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("RIGHT") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("RIGHT(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("RTRIM") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("RTRIM(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SOUNDEX") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SOUNDEX(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SUBSTRING") == 0) {
			if (expr.parameters.size() == 3) {
				buffer.append("SUBSTRING(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(2)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TRIM") == 0) {
			if (expr.parameters.size() == 1) {
				// TRIM is written as LTRIM(RTRIM(s)).
				buffer.append("LTRIM(RTRIM(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append("))");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("UCASE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("UPPER(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("UPPER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("UPPER(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}  else if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0 ) {
			// TOCHAR and TO_CHAR share this branch. One argument casts to VARCHAR; two arguments
			// accept only three date masks, compared ignoring case and rewritten in upper case;
			// three arguments with NUMBER as the second format a number. The second argument is
			// cast to SqlCharExpr, so a non-literal format throws ClassCastException.
			if (expr.parameters.size() == 1) {
				buffer.append("CAST(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" AS VARCHAR)");
			} else if(expr.parameters.size() == 2 && ((SqlCharExpr)expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD") == 0) {
				buffer.append("TO_CHAR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", 'YYYY-MM-DD')");
			}else if(expr.parameters.size() == 2 && ((SqlCharExpr)expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0) {
				buffer.append("TO_CHAR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
			}else if(expr.parameters.size() == 2 && ((SqlCharExpr)expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0) {
				buffer.append("TO_CHAR(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
			}else if(expr.parameters.size() == 3 && ((SqlCharExpr)expr.parameters.get(1)).text.compareToIgnoreCase("NUMBER") ==0 ){
                 if(expr.parameters.get(2).getClass() == SqlCharExpr.class) {
                     buffer.append("TO_CHAR(");
                     formatExpr(((SqlExpr)expr.parameters.get(0)));
                     buffer.append(", ");
                     formatExpr(((SqlExpr)expr.parameters.get(2)));
                     buffer.append(")");
                 }else if(expr.parameters.get(2).getClass() == SqlIntExpr.class){
                	 // Builds a pattern of 9s ending in 0D, adds one 9 per decimal place and wraps
                	 // the call in Trim; precision 2 ends the pattern in 0D99, which gives at
                	 // least one integer digit and two decimals. A precision of 0 or less leaves
                	 // the pattern ending in D.
                	 buffer.append("Trim(TO_CHAR(");
                     formatExpr(((SqlExpr)expr.parameters.get(0)));
                     buffer.append(", '999999999999999999999999999990D");
                     int precision = ((SqlIntExpr)expr.parameters.get(2)).value;
                     for(int i = 0; i < precision; i++){
                    	 buffer.append("9");
                     }
                     buffer.append("'))");
                 } else {
                     throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
                 }
             } else {
				throw new FormaterException("not support function " + methodNameI);
			}
		} else if (methodNameI.compareTo("ISNULL") == 0) {
			if (expr.parameters.size() == 2) {
				// ISNULL(a, b) becomes CASE WHEN a IS NULL THEN b ELSE a END, so the first
				// argument is written twice.
				buffer.append("CASE WHEN ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" IS NULL THEN ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(" ELSE ");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" END");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NULLIF") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("NULLIF(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(", ");
				formatExpr(((SqlExpr)expr.parameters.get(1)));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_NUMBER") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_NUMBER casts its argument to FLOAT.
				buffer.append("CAST(");
				formatExpr(((SqlExpr)expr.parameters.get(0)));
				buffer.append(" AS FLOAT)");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
				if (expr.parameters.size() == 1) {
					// TO_INT and TO_INTEGER cast through FLOAT first, so a numeric string such as
					// '3.0' converts; the float-to-integer cast then decides the rounding.
					buffer.append("CAST(CAST(");
					formatExpr(((SqlExpr)expr.parameters.get(0)));
					buffer.append(" AS FLOAT) AS INTEGER)");
				} else {
					throw new FormaterException("ERROR");
				}

			}
			else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0||methodNameI.compareTo("DEC") == 0) {
					// TO_DECIMAL, DECIMAL and DEC: one argument casts to plain DECIMAL, and three
					// arguments give DECIMAL(p, s) from the second and third; two arguments are
					// rejected with the count in the message.
					if (expr.parameters.size() == 1) {
						buffer.append("CAST(");
						formatExpr(((SqlExpr)expr.parameters.get(0)));
						buffer.append(" AS DECIMAL)");
					} else if(expr.parameters.size() == 3) {
						buffer.append("CAST(");
						formatExpr(((SqlExpr)expr.parameters.get(0)));
						buffer.append(" AS DECIMAL(");
						formatExpr(((SqlExpr)expr.parameters.get(1)));
						buffer.append(", ");
						formatExpr(((SqlExpr)expr.parameters.get(2)));
						buffer.append("))");

					}else {
						throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
					}
		}else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
			if (expr.parameters.size() == 1) {
				// The single argument has to be a character literal holding a type name; DataType
				// maps that name, and the mapped name is written as a quoted literal through
				// formatExpr.
				Object obj = expr.parameters.get(0);
				SqlCharExpr cexpr = (SqlCharExpr)obj;
				String type = cexpr.text;
				DataType dataType = DataType.getDataType(15);
				type= dataType.nativeType(type);
				formatExpr(new SqlCharExpr(type));
			} else {
				throw new FormaterException("ERROR parameterNATIVE_TYPE");
			}
		}else if (methodNameI.compareTo("FIND_IN_SET") == 0) {
			if(expr.parameters.size() == 2){
				// FIND_IN_SET writes the first argument's toString text followed by =any(?), and
				// the second argument is not written at all; NOT_FIND_IN_SET below does the same
				// with !=any(?).
				buffer.append(expr.parameters.get(0));
				buffer.append(" =any(?) ");
			}else{
				throw new FormaterException("Unrecognized parameters");
			}
		}else if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
			if(expr.parameters.size() == 2){
				buffer.append(expr.parameters.get(0));
				buffer.append(" !=any(?) ");
			}else{
				throw new FormaterException("Unrecognized parameters");
			}
		} else if (methodNameI.compareTo("ST_ASTEXT") == 0) {
			if (expr.parameters.size() != 1) {
				throw new FormaterException("Unrecognized parameters");
			} else {
				buffer.append("ST_ASTEXT");
				// Arguments written with append use their toString text instead of formatExpr: the
				// single argument of ST_ASTEXT, both arguments of ST_POINT, and the second
				// argument of ST_SETSRID.
				buffer.append("(").append(expr.parameters.get(0));
				buffer.append(")");
			}
		} else if (methodNameI.compareTo("ST_DISTANCE") == 0) {
			if (expr.parameters.size() != 2) {
				throw new FormaterException("Unrecognized parameters");
			} else {
				buffer.append("ST_DISTANCE");
				buffer.append("(");
				formatExpr(((SqlExpr) expr.parameters.get(0)));
				buffer.append(",");
				formatExpr(((SqlExpr) expr.parameters.get(1)));
				buffer.append(")");
			}
		} else if (methodNameI.compareTo("ST_POINT") == 0) {
			if (expr.parameters.size() != 2) {
				throw new FormaterException("Unrecognized parameters");
			} else {
				buffer.append("ST_POINT");
				buffer.append("(").append(expr.parameters.get(0));
				buffer.append(",").append(expr.parameters.get(1));
				buffer.append(")");
			}
		} else if (methodNameI.compareTo("ST_SETSRID") == 0) {
			if (expr.parameters.size() != 2) {
				throw new FormaterException("Unrecognized parameters");
			} else {
				buffer.append("ST_SETSRID");
				buffer.append("(");
				formatExpr(((SqlExpr) expr.parameters.get(0)));
				buffer.append(",").append(expr.parameters.get(1));
				buffer.append(")");
			}
		} else {
			// Names that match no branch go to the inherited handler for unknown methods.
			formeatUnkownMethodInvokeExpr(expr);
		}
	}

	/**
	 * 格式化二元操作符
	 * @param expr
	 * @param appendBrace
	 * @throws FormaterException
	 */
	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
		// IS and IS NOT always get parentheses and ignore appendBrace; the right side is not
		// written, only the left operand and NULL.
		if (expr.operator == SqlBinaryOpExpr.Is) { // IS NULL
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NULL)");
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.IsNot) { // IS NOT NULL
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NOT NULL)");
			return;
		}
		// Dot, Escape and Equality are never wrapped in parentheses; ESCAPE writes both of its
		// sides with false.
		if (expr.operator == SqlBinaryOpExpr.Dot) { // period
			formatExpr(expr.left);
			buffer.append(".");
			formatExpr(expr.right);
			return;
		}

		if (expr.operator == SqlBinaryOpExpr.Escape) { // ESCAPE
			formatExpr(expr.left, false);
			buffer.append(" ESCAPE ");
			formatExpr(expr.right, false);
			return;
		}

		if (expr.operator == SqlBinaryOpExpr.Equality) { // =
			/*
			 * table_name, index_name include and to identifier. however, memory db defined as String
			 */
			formatExpr(expr.left);
			buffer.append(" = ");

			// A string compared with a symbolic system column is lowercased and may be mapped to a
			// constraint-type letter by formatChar; a comparison of the KSQL_COL_NAME column with
			// 'FID' writes column_name = 'fid'. Only a plain identifier on the left with a
			// SqlCharExpr on the right qualifies.
			if (expr.right instanceof SqlCharExpr && expr.left instanceof SqlIdentifierExpr) {
				String ident = ((SqlIdentifierExpr) expr.left).value.toUpperCase(Locale.ENGLISH);
				if (Token.KSQL_COL_NAME.value.equals(ident) || Token.KSQL_COL_DEFAULT.value.equals(ident)
						|| Token.KSQL_COL_TABNAME.value.equals(ident) || Token.INDNAME.value.equals(ident)
						|| Token.TABNAME.value.equals(ident)
						|| Token.KSQL_CONS_NAME.value.equals(ident)
						|| Token.KSQL_CONS_TABNAME.value.equals(ident)
						|| Token.KSQL_CONS_TYPE.value.equals(ident)
				) {
					formatChar((SqlCharExpr) expr.right, true);
					return;
				}
			}
			formatExpr(expr.right);
			return;
		}

		// Additions nested inside an addition are passed to formatExpr with false, so with that
		// flag honoured ((a + b) + c) is written (a + b + c) when appendBrace is true; any other
		// nested operator uses the one-argument form.
		if (expr.operator == SqlBinaryOpExpr.Add) { // +
			if (appendBrace) {
				buffer.append("(");
			}


			if (expr.left instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
				if (binaryOpLeft.operator == SqlBinaryOpExpr.Add) {
					formatExpr(binaryOpLeft, false);
				} else {
					formatExpr(binaryOpLeft);
				}
			}else {
				formatExpr(expr.left);
			}

			buffer.append(" + ");


            if (expr.right instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
                if (binaryOpRight.operator == SqlBinaryOpExpr.Add) {
                    formatExpr(binaryOpRight, false);
                } else {
                    formatExpr(binaryOpRight);
                }
            }else {
                formatExpr(expr.right);
            }


			if (appendBrace) {
				buffer.append(")");
			}

			return;
		}

		// The alias side of AS is lowercased when it is an identifier or a string literal, and a
		// string alias is written without its quotes, so x AS 'Total' gives x AS total.
		if (expr.operator == SqlBinaryOpExpr.As) { // AS
			formatExpr(expr.left);
			buffer.append(" AS ");

			if (expr.right instanceof SqlIdentifierExpr) {
				String alias = ((SqlIdentifierExpr) expr.right).value.toLowerCase();
				buffer.append(alias);
			} else if (expr.right instanceof SqlCharExpr) {
				String alias = ((SqlCharExpr) expr.right).text.toLowerCase();
				buffer.append(alias);
			} else if (expr.right instanceof SqlNCharExpr) {
				String alias = ((SqlNCharExpr) expr.right).text.toLowerCase();
				buffer.append(alias);
			} else {
				formatExpr(expr.right);
			}

			return;
		}

		// The remaining operators share one layout: optional parentheses, the left operand, the
		// operator text from the switch, then the right operand.
		if (appendBrace) {
			buffer.append("(");
		}
		formatExpr(expr.left);

		switch (expr.operator) {
		case SqlBinaryOpExpr.Add:
			buffer.append(" + ");
			break;
		case SqlBinaryOpExpr.As:
			buffer.append(" AS ");
			break;
		case SqlBinaryOpExpr.Assignment:
			buffer.append(" = ");
			break;
		// Bitwise operators are rejected.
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
		// LIKE and ILIKE both write LIKE, and NOT LIKE and NOT ILIKE below both write NOT LIKE.
		case SqlBinaryOpExpr.Like:
		case SqlBinaryOpExpr.ILike:
			buffer.append(" LIKE ");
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
		// String concatenation uses the || operator.
		case SqlBinaryOpExpr.Concat:
			buffer.append(" || ");
			break;
		case 44:
			buffer.append(" LIKE ");
			break;
		default:
			throw new FormaterException("not support");
		}

		formatExpr(expr.right);

		if (appendBrace) {
			buffer.append(")");
		}
	}

	/**
	 * 格式化创建表结构
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
		// Validation runs first, so an invalid statement adds nothing to the buffer.
		validateCreateTableStmt(stmt);

		buffer.append("CREATE");

		int temporary_table_type = 0;
		// A global temporary name loses its first two characters and a local one loses its first
		// character; both are then written as CREATE TEMPORARY TABLE. The statement's name field
		// is overwritten with the shortened name.
		if (UUTN.isGlobalTempTable(stmt.name) == true) {
			buffer.append(" TEMPORARY");
			stmt.name = stmt.name.substring(2);
			temporary_table_type = 1;
		} else if (UUTN.isTempTable(stmt.name) == true) {
			buffer.append(" TEMPORARY");
			stmt.name = stmt.name.substring(1);
			temporary_table_type = 2;
		}

		buffer.append(" TABLE ");
		buffer.append(stmt.name);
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

		// Table constraints follow the column list inside the same parentheses, each prefixed with
		// ", ".
		formatTableConstraintList(stmt.constraintList);

		buffer.append(")");

		// Global temporary tables are emptied at commit (ON COMMIT DELETE ROWS) and local ones
		// keep their rows (ON COMMIT PRESERVE ROWS); ordinary tables get no clause.
		if (temporary_table_type == 1) {
			// global
			buffer.append(" ON COMMIT DELETE ROWS ");
		} else if (temporary_table_type == 2) {
			// temp
			buffer.append(" ON COMMIT PRESERVE ROWS ");
		}
	}

	/**
	 * 格式化表源
	 *
	 * @param tableSource
	 * @throws FormaterException
	 */
	@Override
	protected void formatTableSource(final SqlTableSourceBase tableSource) throws FormaterException {
		// A null source writes nothing.
		if (tableSource == null) {
			return;
		}

		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			// The symbolic system tables named by the Token constants, compared ignoring case, are
			// replaced by information_schema views or pg_indexes; any other name is lowercased.
			if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				buffer.append("information_schema.tables");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				buffer.append("information_schema.columns");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
				buffer.append("pg_indexes");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
				buffer.append("information_schema.table_constraints");
			} else {
				buffer.append(simpleTableSource.name.toLowerCase());
			}

			// alias存在的情况下才加入到生成SQL语句里去
			if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
				buffer.append(" ");
				buffer.append(simpleTableSource.alias.toLowerCase());
			}

		} else if (tableSource instanceof SqlJoinedTableSource) {
			final SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			// A join is written as the left source, the join keyword, the right source, then ON
			// with the condition; a comma join with no condition gives a, b.
			formatTableSource(joinedTable.left);

			switch (joinedTable.joinType) {
			case SqlJoinedTableSource.InnerJoin:
				buffer.append(" INNER JOIN ");
				break;
			case SqlJoinedTableSource.LeftOuterJoin:
				buffer.append(" LEFT OUTER JOIN ");
				break;
			case SqlJoinedTableSource.RightOuterJoin:
				buffer.append(" RIGHT OUTER JOIN ");
				break;
			case SqlJoinedTableSource.FullOuterJoin:
				buffer.append(" FULL OUTER JOIN ");
				break;
			case SqlJoinedTableSource.CommaJoin:
				buffer.append(", ");
				break;
			default:
				// An unknown join type fails after the left source has been written.
				throw new FormaterException("error");
			}

			formatTableSource(joinedTable.right);
			if (joinedTable.condition != null) {
				buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			final SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;

			// A subquery source is put in parentheses and followed by its lowercased alias when
			// one is present.
			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
			if (tableSource.alias != null) {
				buffer.append(" ");
				buffer.append(tableSource.alias.toLowerCase());
			}
		} else {
			throw new FormaterException("TODO");
		}
	}

	/**
	 * 格式化前缀
	 * @param expr
	 * @throws FormaterException
	 */
	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
		// PRIOR is rejected wherever it appears.
		throw new FormaterException("Not Support. PriorIdentifierExpr");
	}

	/**
	 * 格式化创建索引
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		// Emits CREATE [UNIQUE] INDEX name ON table (cols), with both names written as given.
		if (stmt.isUnique) {
			buffer.append("CREATE UNIQUE INDEX ");
		} else {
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
			// Only the expression of each item is written, not its sort mode, so a DESC item comes
			// out with no direction.
			formatExpr(orderByIterm.expr);
			flag = true;
		}

		buffer.append(")");
	}

	@Override
	protected void formatChar(SqlCharExpr expr) {
		// Ordinary string literals keep their text as it is.
		formatChar(expr, false);
	}

	/*
	 * toLower 为 true 时先将文本转为小写，
	 * 供 formatBinaryOpExpr 和 formatInListExpr 中与系统表列比较时使用。
	 */
	private void formatChar(SqlCharExpr expr, boolean toLower) {
		String text;
		if (toLower) {
			text = expr.text.toLowerCase();
		} else {
			text = expr.text;
		}

		// Texts equal, ignoring case, to the four constraint-type tokens become the letters P, R,
		// U and C, with the foreign-key token mapping to R; any other text is written unchanged
		// between single quotes.
		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
			text = "P";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
			text = "R";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
			text = "U";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
			text = "C";
		}

		buffer.append("'");
		buffer.append(text);
		buffer.append("'");
	}

	/**
	 * 格式化标识表达式
	 * @param expr
	 */
	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		// Symbolic system column identifiers, compared ignoring case, are replaced by catalog
		// column names; for example, KSQL_COL_DEFAULT becomes data_default and KSQL_COL_NULLABLE
		// becomes nullable. Other identifiers pass through unchanged.
		String ident =  ((SqlIdentifierExpr) expr).value;

		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) { // 如:包含”column_name“字符串
			ident = "column_name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) { // 如:包含”table_name“字符串
			ident = "table_name";
		} else if (ident.equalsIgnoreCase(Token.INDNAME.value)) { // 如:包含“indexname”字符串
			ident = "indexname";
		} else if (ident.equalsIgnoreCase(Token.TABNAME.value)) { // 如:包含“tablename”字符串
			// 一般映射为table_name，
			// 唯独pg_indexes中的列名为tablename，需要单独处理
			if (selectFromIndexes || this.buffer.toString().toLowerCase().contains("pg_indexes")) {
				ident = "tablename";
			} else {
				ident = "table_name";
			}
		}else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) { // 如:包含constraint_name
			ident = "constraint_name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) { // 如:包含table_name
			ident = "table_name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) { // 如：包含DATA_DEFAULT字符串
			ident = "data_default";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
			ident = "nullable";
		}else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) { // 如：包含constraint_type字符串
			ident = "constraint_type";
			}
		// A name starting with a double quote is lowercased in full with its quotes kept, so "FID"
		// is written "fid".
		if(!ident.isEmpty() && ident.startsWith("\"")){
			buffer.append(ident.toLowerCase());
		}
		else if(ident.equalsIgnoreCase("KSQL_SEQ")){
			formatIdentity(expr);
		}else{
			buffer.append(ident);
		}
	}

	/**
	 * 插入结构
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		// Emits INSERT INTO table (cols) followed by either VALUES (...) or a select.
		buffer.append("INSERT INTO ");

		SqlInsert insert = stmt.insert;
		// The table name goes through the inherited formatTableName.
		String tableName  = formatTableName(insert.tableName);

		buffer.append(tableName);

		if (insert.columnList.isEmpty() == false) {
			buffer.append(" (");

			boolean flag = false;
			// hasRowNum marks a KSQL_SEQ column, which is left out of the column list; it is reset
			// after every item.
			boolean hasRowNum = false;
			for (Iterator iterator = insert.columnList.iterator(); iterator.hasNext();) {
				Object colItem = iterator.next();
				if (colItem instanceof SqlIdentifierExpr) {
					final SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
					if(identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
						hasRowNum = true;
					}
					if (hasRowNum == false) {
						if (flag) {
							buffer.append(", ");
						}
						buffer.append(identExpr.value);
					}
				} else if (colItem instanceof String) {
					if (flag) {
						buffer.append(", ");
					}
					buffer.append((String) colItem);
				} else {
					throw new FormaterException("unexpect expression: \'" + colItem + "\'");
				}
				// The flag keeps its value after a skipped column, so columns (KSQL_SEQ, a, b)
				// give (a, b) with no leading comma; String items are written as given.
				flag = hasRowNum ? flag : true;
				hasRowNum = false;
			}

			buffer.append(")");
		}

		// A non-empty value list writes VALUES (...); an empty one writes the insert's subquery
		// after a space, as in INSERT INTO t (a) SELECT ....
		if (insert.valueList.size() != 0) {
			buffer.append(" VALUES (");
			boolean flag = false;

			for (Iterator iterator = insert.valueList.iterator(); iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				SqlExpr valueExpr = (SqlExpr) iterator.next();
				formatExpr(valueExpr);
				flag = true;
			}

			buffer.append(")");
		} else {
			buffer.append(" ");
			formatSelectBase(stmt.insert.subQuery);
		}
	}

	/**
	 * 更新结构
	 * @param stmt
	 * @throws FormaterException
	 */
	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		// Emits UPDATE table [alias] SET items, then WHERE, and then an EXISTS test for each
		// subquery item.
		SqlUpdate update = stmt.update;

		buffer.append("UPDATE ");
		buffer.append(update.updateTable.name);

		if (update.updateTable.alias != null) {
			buffer.append(" ");
			buffer.append(update.updateTable.alias);
		}

		buffer.append(" SET ");


		boolean flag = false;
		for (Iterator iterator = update.updateList.iterator(); iterator.hasNext();) {
			final AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();
			if (flag) {
				buffer.append(", ");
			}

			formateUpdateItem(abstract_item);
			flag = true;
		}

		// A table source on the update is rejected after the SET list is already in the buffer.
		if (update.tableSource != null) {
			throw new FormaterException("not support");
		}


		boolean whereFlag = false;
		if (update.condition != null) {
			whereFlag = true;
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}


		// Unless the statement carries the NOT_GEN_EXISTS hint, every SubQueryUpdateItem adds AND
		// EXISTS (subquery), or WHERE EXISTS when there was no condition, so rows with no matching
		// subquery row are not updated.
		boolean containsNotGenExistsHint = KHints.containHint(update.getHints(), "NOT_GEN_EXISTS");
		if (!containsNotGenExistsHint) {
			for (Iterator iterator = update.updateList.iterator(); iterator.hasNext();) {
				AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();
				if (abstract_item instanceof SubQueryUpdateItem) {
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

	/**
	 * Only binary operators are searched; any other expression is returned as it is.
	 */
	private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
		if (expr instanceof SqlBinaryOpExpr) {
			expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
		}
		return expr;
	}

	@SuppressWarnings("rawtypes")
	private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {
		// A qualified name alias.column is looked up in the map under its lowercased form, e.g.
		// T.FID as t.fid, and is replaced by the mapped expression when found. Other binary
		// operators have both sides replaced in place, so the caller's tree is changed.
		if (expr.left instanceof SqlIdentifierExpr
				&& expr.right instanceof SqlIdentifierExpr
				&& expr.operator == SqlBinaryOpExpr.Dot) {
			SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
			SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;
			String name = leftIdentExpr.value.toLowerCase() + "." + rightIdentExpr.value.toLowerCase();
			SqlExpr literalExpr = (SqlExpr) literalMap.get(name);
			if (literalExpr != null) {
				return literalExpr;
			}
		} else {
			expr.left = replaceLiteral(expr.left, literalMap);
			expr.right = replaceLiteral(expr.right, literalMap);
		}

		return expr;
	}

	@Override
	protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
		// DELETE takes one of three forms, depending on whether a table name and a table source
		// are present.
		SqlDelete delete = stmt.delete;

		buffer.append("DELETE ");

		if (delete.tableName != null && delete.tableName.length() > 0) {
			// With both, it writes DELETE FROM name using source WHERE condition, with the source
			// going through formatTableSource and the name written as given.
			if (delete.tableSource != null) {
				buffer.append(" FROM ");
				buffer.append(delete.tableName);
				buffer.append(" using ");

				formatTableSource(delete.tableSource);

				if (delete.condition != null) {
					buffer.append(" WHERE ");
					formatExpr(delete.condition);
				}
			} else {
				// With only a name, it writes DELETE FROM name through formatTableName, plus WHERE
				// when a condition exists.
				buffer.append("FROM ");
				buffer.append(formatTableName(delete.tableName));

				if (delete.condition != null) {
					buffer.append(" WHERE ");
					formatExpr(delete.condition);
				}
			}
		} else {
			// With no name, the source is written by FormatDeleteUsing. An inner join there has
			// already written its join condition as a where clause, so the delete condition is
			// added with AND, while any other source gets WHERE.
			buffer.append("FROM ");
			if (delete.tableSource != null) {
				if (delete.tableSource.getClass() == SqlJoinedTableSource.class) {
					FormatDeleteUsing(delete.tableSource);
					if (delete.condition != null) {
						buffer.append(" AND ");
						formatExpr(delete.condition);
					}
				} else {
					FormatDeleteUsing(delete.tableSource);
					if (delete.condition != null) {
						buffer.append(" WHERE ");
						formatExpr(delete.condition);
					}
				}

			}
		}
	}

	@Override
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		// Block statements, local variable assignment, and the loop, cursor and jump statements
		// below are all rejected.
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		// IF is wrapped in an anonymous DO block with $do$ dollar quoting. Each branch statement
		// ends with a semicolon and a newline, and ELSE appears only when the false list is
		// non-empty.
		buffer.append("DO $do$ BEGIN ");
		buffer.append("IF ");
		formatExpr(stmt.condition);
		buffer.append(" THEN\n");
		for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}
		if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
			buffer.append("ELSE\n");
			for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
				SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
				formatStmt(itemStmt);
				this.buffer.append(";\n");
			}
		}
		buffer.append("END IF; END $do$;");
	}

	@Override
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	/**
	 * Each constraint is prefixed with ", " because it follows the column definitions; an empty
	 * collection writes nothing.
	 */
	protected final void formatTableConstraintList(final Collection constraintList) throws FormaterException {
		for (Iterator constraintIterator = constraintList.iterator(); constraintIterator.hasNext();) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();

			buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
		// The name is validated before the null check, so validConstraintName also receives null
		// and empty names. CONSTRAINT name is written only for a non-empty name, and the
		// constraint kind follows after a space.
		validConstraintName(constraint.name);

		if (constraint.name != null && constraint.name.length() != 0) {
			buffer.append("CONSTRAINT ");
			buffer.append(constraint.name);
		}

		if (constraint instanceof SqlTablePrimaryKey) {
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

		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;

			// A clustered unique constraint is written UNIQUE CLUSTERED (cols).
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

		} else if (constraint instanceof SqlTableForeignKey) {
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;

			// The key columns, the referenced table and the referenced columns are written as
			// given, not lowercased.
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
		} else if (constraint instanceof SqlTableCheck) {
			SqlTableCheck check = (SqlTableCheck) constraint;
			buffer.append(" CHECK (");
			// The check expression is written with false as the second argument, inside the
			// explicit parentheses.
			formatExpr(check.expr, false);
			buffer.append(")");
		} else {
			throw new FormaterException("TODO");
		}
	}

	@Override
	protected void formatIdentity(SqlExpr stmt) {
		// Identity columns and the KSQL_SEQ identifier are written as Serial, with a space on each
		// side.
		buffer.append(" Serial ");
	}


	/**
	 * Only a FALSE allowNull adds anything: a second statement, after a semicolon, that sets NOT
	 * NULL on the lowercased column. TRUE and null add nothing.
	 */
	protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt, SqlColumnDef column) throws FormaterException {

		if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
		} else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
			// kingbase int->serial NOT NULL
			if(buffer.indexOf(" INTEGER") < 0){
				// The text " INTEGER" anywhere in the buffer, such as a column altered to INTEGER,
				// suppresses the SET NOT NULL statement.
				buffer.append(";ALTER TABLE ").append(stmt.tableName.toLowerCase()).append(" ALTER COLUMN ");
				buffer.append(column.name.toLowerCase());
				buffer.append(" set NOT NULL");
			}
		}

	}
	/**
	 * Works like formatColumnDef but for ALTER COLUMN: it writes name type <type> and never a
	 * nullability clause, which formatColumnDefForAlterColumnNotNull handles separately.
	 */
	protected void formatColumnDefForAlterColumn(SqlColumnDef column) throws FormaterException {
		if (column.name == null) {
			throw new FormaterException("column name is null");
		}
		if (max_length_of_column_name != -1 && column.name != null
				&& column.name.length() > max_length_of_column_name) {
			throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '"
					+ column.name + "'");
		}


		buffer.append(column.name.toLowerCase());
		buffer.append(" type ");

		addColumnDataType(column);

		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		if (column.containtName != null && column.containtName.length() != 0) {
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

	/**
	 * Maps the column's type name, compared ignoring case, to a target type. Length, precision and
	 * scale are taken from the column as they are, and an unknown type is rejected with the column
	 * name and the type in the message.
	 */
	private void addColumnDataType(SqlColumnDef column) throws FormaterException {

		if (column.dataType.equalsIgnoreCase("BIGINT") || column.dataType.equalsIgnoreCase("INT8")) {
			buffer.append("BIGINT");
		} else if (column.dataType.equalsIgnoreCase("BIGSERIAL") || column.dataType.equalsIgnoreCase("SERIAL8")) {
			buffer.append("BIGSERIAL");
		} else if (column.dataType.equalsIgnoreCase("BIT")) {
			// Types that take a length write it as given, so a VARCHAR of 50 gives CHARACTER
			// VARYING (50); VARCHAR2 maps there too.
			buffer.append("BIT (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BIT VARYING") || column.dataType.equalsIgnoreCase("VARBIT")) {
			buffer.append("BIT VARYING (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BOOLEAN") || column.dataType.equalsIgnoreCase("BOOL")) {
			buffer.append("BOOLEAN");
		} else if (column.dataType.equalsIgnoreCase("BOX")) {
			buffer.append("BOX");
		} else if (column.dataType.equalsIgnoreCase("BYTEA")) {
			buffer.append("BYTEA");
		} else if (column.dataType.equalsIgnoreCase("CHARACTER") || column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHARACTER (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CHARACTER VARYING")
				|| column.dataType.equalsIgnoreCase("VARCHAR")
				|| column.dataType.equalsIgnoreCase("VARCHAR2")) {
			buffer.append("CHARACTER VARYING (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CIDR")) {
			buffer.append("CIDR");
		} else if (column.dataType.equalsIgnoreCase("CIRCLE")) {
			buffer.append("CIRCLE");
		} else if (column.dataType.equalsIgnoreCase("DATE")) {
			buffer.append("DATE");
		} else if (column.dataType.equalsIgnoreCase("DOUBLE PRECISION")) {
			buffer.append("DOUBLE PRECISION");
		} else if (column.dataType.equalsIgnoreCase("INET")) {
			buffer.append("INET");
		} else if (column.dataType.equalsIgnoreCase("INTEGER") || column.dataType.equalsIgnoreCase("INT")
				|| column.dataType.equalsIgnoreCase("INT4")) {
			// An auto-increment integer becomes SERIAL; other integers stay INTEGER.
			if (column.autoIncrement) {
				buffer.append("SERIAL");
			} else {
				buffer.append("INTEGER");
			}
		} else if (column.dataType.equalsIgnoreCase("INTERVAL")) {
			// Interval and time types use the precision; for the time types -1 means no precision,
			// and TIMESTAMP with precision 3 gives TIMESTAMP (3) WITHOUT TIME ZONE.
			buffer.append("INTERVAL (");
			buffer.append(column.precision);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("LINE")) {
			buffer.append("LINE");
		} else if (column.dataType.equalsIgnoreCase("LSEG")) {
			buffer.append("LSEG");
		} else if (column.dataType.equalsIgnoreCase("MACADDR")) {
			buffer.append("MACADDR");
		} else if (column.dataType.equalsIgnoreCase("MONEY")) {
			buffer.append("MONEY");
		} else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
			// NUMERIC and DECIMAL both write NUMERIC (precision, scale), so precision 23 with
			// scale 10 gives NUMERIC (23, 10).
			buffer.append("NUMERIC (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("PATH")) {
			buffer.append("PATH");
		} else if (column.dataType.equalsIgnoreCase("POINT")) {
			buffer.append("POINT");
		} else if (column.dataType.equalsIgnoreCase("POLYGON")) {
			buffer.append("POLYGON");
		} else if (column.dataType.equalsIgnoreCase("REAL") || column.dataType.equalsIgnoreCase("FLOAT4")) {
			buffer.append("REAL");
		} else if (column.dataType.equalsIgnoreCase("SMALLINT") || column.dataType.equalsIgnoreCase("INT2")) {
			buffer.append("SMALLINT");
		} else if (column.dataType.equalsIgnoreCase("SERIAL") || column.dataType.equalsIgnoreCase("SERIAL4")) {
			buffer.append("SERIAL");
		} else if (column.dataType.equalsIgnoreCase("TEXT")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("TIME") || column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIME WITHOUT TIME ZONE");
			} else {
				buffer.append("TIME (");
				buffer.append(column.precision);
				buffer.append(") WITHOUT TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("TIMETZ")
				|| column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIME WITH TIME ZONE");
			} else {
				buffer.append("TIME (");
				buffer.append(column.precision);
				buffer.append(") WITH TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("TIMESTAMP")
				|| column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIMESTAMP WITHOUT TIME ZONE");
			} else {
				buffer.append("TIMESTAMP (");
				buffer.append(column.precision);
				buffer.append(") WITHOUT TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("TIMESTAMPZ")
				|| column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIMESTAMP WITH TIME ZONE");
			} else {
				buffer.append("TIMESTAMP (");
				buffer.append(column.precision);
				buffer.append(") WITH TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			// Large-object and other non-native names map to native ones: BLOB and BINARY to
			// BYTEA, CLOB and NCLOB to TEXT, and DATETIME to TIMESTAMP WITHOUT TIME ZONE.
			buffer.append("BYTEA");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("DATETIME")) {
			buffer.append("TIMESTAMP WITHOUT TIME ZONE");
		} else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("NUMERIC (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			// NCHAR becomes CHARACTER (length), NVARCHAR and NVARCHAR2 become VARCHAR (length),
			// and VARBINARY becomes BIT VARYING (length).
			buffer.append("CHARACTER (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR") || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("BIT VARYING (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("BYTEA");
		} else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
			buffer.append("xml");
		} else if (column.dataType.equalsIgnoreCase("GEOMETRY") || column.dataType.equalsIgnoreCase("GEOGRAPHY")) {
			// GEOMETRY and GEOGRAPHY are written with the spelling the column already has.
			buffer.append(column.dataType);
		} else {
			throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '"
					+ column.dataType + "'");
		}
	}

	protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
		// The right side has to be the string literal Y or N, compared ignoring case, and is
		// written as 'YES' or 'NO'; anything else throws the unchecked NotSupportedException
		// rather than FormaterException.
		SqlCharExpr charExpr = (SqlCharExpr) expr.right;
		if (charExpr.text.equalsIgnoreCase("Y")) {
			buffer.append("'YES'");
		} else if (charExpr.text.equalsIgnoreCase("N")) {
			buffer.append("'NO'");
		} else {
			throw new NotSupportedException("unexpected expression: " + expr.toString());
		}
	}

	/**
	 * Writes the source of a DELETE that has no table name. The class is compared exactly with
	 * getClass(), so subclasses of the three source types are rejected.
	 */
	private void FormatDeleteUsing(SqlTableSourceBase tableSource) throws FormaterException {
		String name, sAlias;
		if (tableSource == null) {
			return;
		}

		if (tableSource.getClass() == SqlTableSource.class) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			sAlias = "";
			// System tables are expanded into subqueries shaped like the symbolic tables; for
			// example, table type BASE TABLE becomes xtype U and anything else becomes V. Each
			// gets a default alias such as KSQL_USERTABLES when none is given.
			if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				buffer.append("(select table_name, case when table_type = 'BASE TABLE' then 'U' else 'V' end table_xtype from information_schema.tables)");
				sAlias = " AS KSQL_USERTABLES";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				buffer.append("(SELECT table_name, column_name, ordinal_position AS column_id, data_type, 0 data_length, NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, IS_NULLABLE AS NULLABLE, COLUMN_DEFAULT AS DATA_DEFAULT FROM information_schema.columns)");
				sAlias = " AS KSQL_USERCOLUMNS";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
				buffer.append("(SELECT bc.relname AS table_name, ic.relname AS index_name FROM pg_namespace n, pg_class bc, pg_class ic, pg_index i WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid and n.nspname = 'public')");
				sAlias = " AS KSQL_INDEXES";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
				buffer.append("(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE, NULL AS COLUMN_ID FROM information_schema.table_constraints)");
				sAlias = " AS KSQL_CONSTRAINTS";
			} else {
				name = simpleTableSource.name.toLowerCase();
				buffer.append(name);
			}

			// alias存在的情况下才加入到生成SQL语句里去
			if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
				buffer.append(" ");
				buffer.append(simpleTableSource.alias.toLowerCase());
			}
			else {
				// The default alias, empty for ordinary tables, is used only when the source has
				// no alias of its own.
				buffer.append(sAlias);
			}

		} else if (tableSource.getClass() == SqlJoinedTableSource.class) {
			// Only an inner join is accepted, written as left using right where condition with
			// both sides going through formatTableSource; any other join type throws after the
			// left side has been written.
			final SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			formatTableSource(joinedTable.left);

			switch (joinedTable.joinType) {
			case SqlJoinedTableSource.InnerJoin:
				buffer.append(" using ");
				formatTableSource(joinedTable.right);
				if (joinedTable.condition != null) {
					buffer.append(" where ");
					formatExpr(joinedTable.condition);
				}
				break;
			default:
				throw new FormaterException("error");
			}
		} else if (tableSource.getClass() == SqlSubQueryTableSource.class) {
			final SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;

			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
			if (tableSource.alias != null) {
				buffer.append(" ");
				buffer.append(tableSource.alias.toLowerCase());
			}
		} else {
			throw new FormaterException("TODO");
		}
	}

	@Override
	protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
		String ident;

		// The tested expression is written first, then IN or NOT IN, then the comma-separated
		// targets.
		formatExpr(expr.expr);
		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}

		boolean flag = false;
		for (Iterator iterator = expr.targetList.iterator(); iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}

			SqlExpr exprItem = (SqlExpr) iterator.next();

			// When the tested expression is a symbolic system column, string targets are
			// lowercased and mapped the same way as the right side of an equality; non-string
			// targets, and targets of any other column, go through formatExpr.
			if (expr.expr instanceof SqlIdentifierExpr) {
				ident = ((SqlIdentifierExpr) expr.expr).value.toUpperCase(Locale.ENGLISH);
				if ((Token.KSQL_COL_NAME.value.equals(ident) || Token.KSQL_COL_DEFAULT.value.equals(ident)
						|| Token.KSQL_COL_TABNAME.value.equals(ident) || Token.INDNAME.value.equals(ident)
						|| Token.TABNAME.value.equals(ident) || Token.KSQL_CONS_NAME.value.equals(ident)
						|| Token.KSQL_CONS_TABNAME.value.equals(ident) || Token.KSQL_CONS_TYPE.value.equals(ident))
						&& exprItem instanceof SqlCharExpr) {
					formatChar((SqlCharExpr) exprItem, true);
				} else {
					formatExpr(exprItem);
				}
			} else {
				formatExpr(exprItem);
			}

			flag = true;
		}

		buffer.append(")");
	}
}
