/*
 * Turns parsed SQL statement trees into SQL text appended to one shared StringBuilder.
 * format(Collection) calls formatStmt for each statement. formatStmt dispatches on the statement
 * kind to a per-statement method, and each of those writes its keywords and calls formatExpr,
 * which dispatches on the expression type code. Dialect-specific pieces are abstract or
 * overridable hooks: binary operators, selects, table sources, DDL and name formatting. Before
 * WHERE conditions and UNION chains are written, their AND/OR and UNION nodes are counted against
 * limits that configuration can change at runtime. XIN lists become placeholder IN lists or
 * temp-table subqueries, with one XINItem per list recorded in formaterContext.
 */
package kd.bos.ksql.formater;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.ksql.FormaterContext;
import kd.bos.ksql.XINItem;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.JavaObjectValueExpr;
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
import kd.bos.ksql.dom.expr.SqlEmptyExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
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
import kd.bos.ksql.dom.expr.SqlXinListExpr;
import kd.bos.ksql.dom.stmt.CallStmt;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlAlterViewStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlCommentStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateViewStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropFunctionStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlDropTriggerStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlTrancateTableStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.schema.FunctionDef;
import kd.bos.ksql.temptable.KsqlTempTable;
import kd.bos.ksql.temptable.KsqlTempTableFactory;
import kd.bos.ksql.util.SqlBinaryOpExprProcessor;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

/*
 * This class convert SQL statement from Object to string 
 */
@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
public abstract class SQLFormater implements SqlBinaryOpExprProcessor {

	public static final String REAL_COLUMN_NAMES = "realColumnNames";

	public static final String HIERARCHICAL_QUERY_FLAG = "HIERARCHICAL_QUERY_FLAG";

	public final static String PERIOD_STR = ".";

	// Functions keyed by name, kept alongside funcList and updated together with it by the add and
	// remove helpers below; with a duplicate name the map holds only the last one added.
	private final Map funcMap = new Hashtable();

	// Functions in the order they were added, so getFunction(int) and functionCount see insertion
	// order.
	private final List funcList = new ArrayList();

	// The max_length_of_* limits use -1 for "no limit"; only the table-name limit starts enabled,
	// at 30 characters.
	protected int max_length_of_index_name = -1;

	protected int max_length_of_table_name = 30;

	protected int max_length_of_constraint_name = -1;

	protected int max_length_of_column_name = -1;

	protected int max_length_of_column_count = -1;

	protected int max_length_of_row_size = -1;

	// Per-instance flags such as the split tag; format(Collection) clears it at the start of every
	// call, so flags never carry over between calls.
	protected Map context = Collections.synchronizedMap(new HashMap());

	protected static final String isScriptContext = "isScriptContext";

	protected static final String toUpperCase = "toUpperCase";

	protected static final String Identity = "Identity";

	// Key under which the split-tag flag is stored in context.
	protected static final String Split = "~9^Nz";

	// Output target that every format method appends to; it is not cleared by format, so text
	// accumulates across calls unless a new builder is set.
	protected StringBuilder buffer;

	protected FormatOptions options;

	protected List parameterList = new ArrayList();

	// Carries properties between this formatter and its caller, such as the current statement,
	// routeKey and the xinitems list.
	protected FormaterContext formaterContext = new FormaterContext();

	// These limits are static, so a configuration change seen by the observers below applies to
	// every formatter instance at once.
	private static boolean checkAndOrDeepth = true;
	private static boolean checkUnionDeepth = true;
	private static int andOrDeepth = 2800;
	private static int unionDeepth = 2800;

	static {
		// Each observer registers the current field value as the default and writes the new value
		// back into the static field whenever the configuration key changes.
		ConfigurationUtil.observeBoolean("ksql.check.andordeepth.enable", checkAndOrDeepth,
				value -> checkAndOrDeepth = (Boolean) value);
		ConfigurationUtil.observeBoolean("ksql.check.uniondeepth.enable", checkUnionDeepth,
				value -> checkUnionDeepth = (Boolean) value);
		ConfigurationUtil.observeInteger("ksql.check.andordeepth", andOrDeepth, value -> andOrDeepth = (Integer)value);
		ConfigurationUtil.observeInteger("ksql.check.uniondeepth", unionDeepth, value -> unionDeepth = (Integer)value);
	}

	// A null builder is replaced by a fresh one, so buffer is never null after construction;
	// options always start as a new FormatOptions.
	public SQLFormater(StringBuilder sb) {
		if (sb == null)
			buffer = new StringBuilder();
		else
			this.buffer = sb;
		options = new FormatOptions();
	}

	public StringBuilder getBuffer() {
		return buffer;
	}

	public void setBuffer(StringBuilder buffer) {
		this.buffer = buffer;
	}

	public void setFormaterContext(FormaterContext formaterContext) {
		this.formaterContext = formaterContext;
	}

	public FormatOptions getOptions() {
		return options;
	}

	public void setOptions(FormatOptions options) {
		this.options = options;
	}

	// Hook run by format(Collection) after all statements are written; the default does nothing.
	protected void afterFormat(StringBuilder buffer) {

	}

	// Records the statement under "sqlStmt" and writes its comments before dispatching. The first
	// eight kinds are matched by type code and the rest by instanceof, so the order of the
	// branches matters. Any other statement class ends in a FormaterException.
	public final void formatStmt(SqlStmt stmt) throws FormaterException {
		formaterContext.setProperty("sqlStmt", stmt);
		stmt.formatComments(buffer);
		// The sub-queries are copied after formatting because formatSelectBase adds union branch
		// sub-queries to select.subQueries while it writes.
		if (stmt.type == SqlStmt.SELECT) {
			formatSelectStmt((SqlSelectStmt) stmt);

			List subQueries = new ArrayList();
			subQueries.addAll(((SqlSelectStmt) stmt).select.subQueries);
			stmt.addExtAttr("SubQuery", subQueries);

		} else if (stmt.type == SqlStmt.INSERT) {
			formatInsertStmt((SqlInsertStmt) stmt);

		} else if (stmt.type == SqlStmt.DELETE) {
			SqlDeleteStmt del = (SqlDeleteStmt) stmt;
			SqlDelete update = del.delete;
			// The AND/OR count is checked before anything of the DELETE is written, so an
			// over-limit condition throws without partial DELETE text.
			checkAndOrLevel(update.condition);
			formatDeleteStmt(del);
		} else if (stmt.type == SqlStmt.UPDATE) {
			SqlUpdateStmt updateStmt = (SqlUpdateStmt) stmt;
			SqlUpdate update = updateStmt.update;
			checkAndOrLevel(update.condition);
			formatUpdateStmt(updateStmt);
		} else if (stmt.type == SqlStmt.CREATE_TABLE) {
			SqlCreateTableStmt tableStmt = (SqlCreateTableStmt) stmt;
			// A failure is rethrown with the table name prepended to the message; the original
			// exception is not chained as the cause.
			try {
				formatCreateTableStmt(tableStmt);
			} catch (FormaterException ex) {
				throw new FormaterException("formate table stmt error. table name is '" + tableStmt.name + "'\n" + ex.getMessage());
			}
		} else if (stmt.type == SqlStmt.ALTER_TABLE) {
			formatAlterTableStmt((SqlAlterTableStmt) stmt);
		} else if (stmt.type == SqlStmt.COMMENT) {
			try {
				formatCommentStmt((SqlCommentStmt) stmt);
			} catch (SQLException e) {
				throw new FormaterException("formatCommentStmt error." + e.getMessage(), e);
			}
		} else if (stmt.type == SqlStmt.DROP_VIEW) {
			formatDropViewStmt((SqlDropViewStmt) stmt);

		} else if (stmt instanceof SqlDropTriggerStmt) {
			formatDropTriggerStmt((SqlDropTriggerStmt) stmt);

		} else if (stmt instanceof SqlDropTableStmt) {
			formatDropTableStmt((SqlDropTableStmt) stmt);

		} else if (stmt instanceof SqlCreateViewStmt) {
			formatCreateViewStmt((SqlCreateViewStmt) stmt);

		} else if (stmt instanceof SqlDropIndexStmt) {
			formatDropIndexStmt((SqlDropIndexStmt) stmt);

		} else if (stmt instanceof SqlCreateIndexStmt) {
			formatCreateIndexStmt((SqlCreateIndexStmt) stmt);

		} else if (stmt instanceof SqlAlterViewStmt) {
			formatAlterViewStmt((SqlAlterViewStmt) stmt);

		} else if (stmt instanceof SqlTrancateTableStmt) {
			formatTrancateTableStmt((SqlTrancateTableStmt) stmt);

		} else if (stmt instanceof SqlShowTablesStmt) {
			formatShowTablesStmt((SqlShowTablesStmt) stmt);

		} else if (stmt instanceof SqlShowColumnsStmt) {
			formatShowColumnsStmt((SqlShowColumnsStmt) stmt);

		} else if (stmt instanceof SqlExecStmt) {
			formatExecStmt((SqlExecStmt) stmt);
		} else if (stmt instanceof CallStmt) {
			formatCallStmt((CallStmt) stmt);

		} else if (stmt instanceof SqlBlockStmt) {
			formatBlockStmt((SqlBlockStmt) stmt);

		} else if (stmt instanceof SqlIfStmt) {
			formatIfStmt((SqlIfStmt) stmt);

		} else if (stmt instanceof SqlWhileStmt) {
			formatWhileStmt((SqlWhileStmt) stmt);

		} else if (stmt instanceof SqlCloseStmt) {
			formatCloseStmt((SqlCloseStmt) stmt);

		} else if (stmt instanceof SqlDeallocateStmt) {
			formatDeallocateStmt((SqlDeallocateStmt) stmt);

		} else if (stmt instanceof SqlSetLocalVariantStmt) {
			formatSetLocalVariantStmt((SqlSetLocalVariantStmt) stmt);

		} else if (stmt instanceof SqlOpenStmt) {
			formatOpenStmt((SqlOpenStmt) stmt);

		} else if (stmt instanceof SqlCursorLoopStmt) {
			formatCursorLoopStmt((SqlCursorLoopStmt) stmt);

		} else if (stmt instanceof SqlFetchStmt) {
			formatFetchStmt((SqlFetchStmt) stmt);

		} else if (stmt instanceof SqlBreakStmt) {
			formatBreakStmt((SqlBreakStmt) stmt);

		} else if (stmt instanceof SqlContinueStmt) {
			formatContinueStmt((SqlContinueStmt) stmt);

		} else if (stmt instanceof SqlLabelStmt) {
			formatLabelStmt((SqlLabelStmt) stmt);

		} else if (stmt instanceof SqlGotoStmt) {
			formatGotoStmt((SqlGotoStmt) stmt);

		} else if (stmt instanceof SqlDropFunctionStmt) {
			formatDropFunction((SqlDropFunctionStmt) stmt);

		} else {
			throw new FormaterException("unexpect statement: '" + stmt.getClass().getName() + "'");
		}
	}

	// True when an ORDER BY item sorts Chinese text by PINYIN, STROKE or RADICAL.
	protected boolean checkHaveChineseOrderBy(List orderBy) {
		for (Object item : orderBy) {
			if (((SqlOrderByItem) item).chineseOrderByMode != -1) {
				return true;
			}
		}
		return false;
	}

	// Hook for each operand of a UNION that is written without extra parentheses; the default
	// formats it as a normal select.
	protected void handleSqlSelectInUnionSelect(SqlSelectBase select) throws FormaterException {
		formatSelectBase(select);
	}

	// A plain select has its WHERE condition checked and goes to formatSelect. A union is checked
	// once for its total UNION count, then written left operand, operator, right operand, then its
	// ORDER BY.
	public void formatSelectBase(SqlSelectBase select) throws FormaterException {
		if (select instanceof SqlSelect) {
			SqlSelect sqlSelect = (SqlSelect) select;
			checkAndOrLevel(sqlSelect.condition);
			formatSelect(sqlSelect);
		} else if (select instanceof SqlUnionSelect) {
			SqlUnionSelect unionSelect = (SqlUnionSelect) select;
			checkUnionLevel(unionSelect);
			// A nested union with a different option is wrapped in parentheses to keep its
			// grouping, e.g. left = (A UNION ALL B) under a UNION gives "(A UNION ALL B) UNION C";
			// with the same option no parentheses are needed.
			if ((unionSelect.left instanceof SqlUnionSelect)
					&& (((SqlUnionSelect) unionSelect.left).option != unionSelect.option)) {
				buffer.append('(');
				formatSelectBase(unionSelect.left);
				buffer.append(')');
			} else {
				handleSqlSelectInUnionSelect(unionSelect.left);
				// Only the unparenthesized branch path copies the operand's sub-queries up into
				// this union's list.
				select.subQueries.addAll(unionSelect.left.subQueries);
			}

			if (unionSelect.option == SqlUnionSelect.Union) {
				buffer.append(" UNION ");

			} else if (unionSelect.option == SqlUnionSelect.UnionAll) {
				buffer.append(" UNION ALL ");

			} else {
				// Any option other than Union or UnionAll throws here, after the left operand has
				// already been written.
				throw new FormaterException("Eorr Union Option.");
			}

			if ((unionSelect.right instanceof SqlUnionSelect)
					&& (((SqlUnionSelect) unionSelect.right).option != unionSelect.option)) {
				buffer.append('(');
				formatSelectBase(unionSelect.right);
				buffer.append(')');
			} else {
				handleSqlSelectInUnionSelect(unionSelect.right);
				select.subQueries.addAll(unionSelect.right.subQueries);
			}

			if (unionSelect.orderBy.size() != 0) {
				buffer.append(" ORDER BY ");
				boolean flag = false;
				for (Iterator iter = unionSelect.orderBy.iterator(); iter.hasNext();) {
					if (flag) {
						buffer.append(", ");
					}
					SqlOrderByItem orderByIterm = (SqlOrderByItem) iter.next();
					formatExpr(orderByIterm.expr);
					// Mode 0 prints ASC and every other mode prints DESC.
					if (orderByIterm.mode == 0) {
						buffer.append(" ASC");
					} else {
						buffer.append(" DESC");
					}
					flag = true;
				}
			}
		}
	}

	// Writes the JDBC escape form, e.g. "{? = CALL proc(a, b)}" when there is a return expression,
	// or "{CALL proc}" when paramList is null or empty.
	protected void formatCallStmt(CallStmt stmt) throws FormaterException {
		buffer.append('{');
		if (stmt.returnExpr != null) {
			formatExpr(stmt.returnExpr);
			buffer.append(" = CALL ");
		} else {
			buffer.append("CALL ");
		}
		buffer.append(stmt.procName);
		if (stmt.paramList == null || stmt.paramList.size() == 0) {
		} else {
			buffer.append('(');
			for (int i = 0; i < stmt.paramList.size(); i++) {
				if (i != 0) {
					buffer.append(", ");
				}
				SqlExpr expr = (SqlExpr) stmt.paramList.get(i);
				formatExpr(expr);
			}
			buffer.append(')');
		}
		buffer.append('}');
	}

	// Shortcut that formats with appendBrace set to true.
	public final void formatExpr(SqlExpr expr) throws FormaterException {
		formatExpr(expr, true);
	}

	// Dispatches on expr.type to a specific writer. appendBrace is passed on only to binary
	// operators and ignored for every other type. A null expr throws IllegalArgumentException, not
	// FormaterException, and an unmatched type throws FormaterException.
	public void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
		if (expr == null) {
			throw new IllegalArgumentException("expr is null");
		}
		if (expr.type == SqlExpr.ALL_COLUMN) {
			buffer.append("*");
			return;
		}
		if (expr.type == SqlExpr.IDENTIFIER) {
			formatIdentifierExpr(expr);
			return;
		}
		if (expr.type == SqlExpr.INT) {
			buffer.append(((SqlIntExpr) expr).text);
			return;
		}
		if (expr.type == SqlExpr.LONG) {
			buffer.append(((SqlLongExpr) expr).text);
			return;
		}
		if (expr.type == SqlExpr.DOUBLE) {
			buffer.append(((SqlDoubleExpr) expr).text);
			return;
		}
		if (expr.type == SqlExpr.BINARY_OP) {
			formatBinaryOpExpr((SqlBinaryOpExpr) expr, appendBrace);
			return;
		}
		if (expr.type == SqlExpr.METHOD_INVOKE) {
			formatMethodInvokeExpr((SqlMethodInvokeExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.AGGREGATE) {
			formatAggregateExprExpr((SqlAggregateExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.CHAR) {
			formatChar((SqlCharExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.NCHAR) {
			formatNChar((SqlNCharExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.VARIANT) {
			formatVarRef((SqlVarRefExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.CASE) {
			formatCaseExpr((SqlCaseExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.IN_LIST) {
			formatInListExpr((SqlInListExpr) expr);
			return;
		}

		if (expr.type == SqlExpr.XIN_LIST) {
			formatXinListExpr((SqlXinListExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.EXISTS) {
			formatExiststExpr((SqlExistsExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.IN_SUBQUERY) {
			formatInSubQueryExpr((SqlInSubQueryExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.ALL) {
			formatAllExpr((SqlAllExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.BETWEEN) {
			formatBetweenExpr((SqlBetweenExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.ANY) {
			formatAnyExpr((SqlAnyExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.SOME) {
			formatSomeExpr((SqlSomeExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.NULL) {
			formatNullExpr((SqlNullExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.DATE_TIME) {
			formatDateTimeExpr((SqlDateTimeExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.QUERY) {
			formatQueryExpr((QueryExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.PRIOR_IDENTIFIER) {
			formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
			return;
		}
		if (expr.type == SqlExpr.NOT) {
			formatNotExpr((SqlNotExpr) expr);
			return;
		}
		// Java values are written inline. A String has each single quote doubled but gets no
		// surrounding quotes added, so the caller's text must supply them. Anything else that is
		// not a Calendar uses toString().
		if (expr.type == SqlExpr.JAVA_OBJECT_VALUE) {
			JavaObjectValueExpr java_value_expr = (JavaObjectValueExpr) expr;
			Object val = java_value_expr.value;
			if (val == null) {
				buffer.append("NULL");
			} else if (val instanceof String) {
				String str_val = (String) val;
				str_val = str_val.replaceAll("'", "''");
				buffer.append(str_val);
			} else if (val instanceof Calendar) {
				Calendar calendar = (Calendar) val;

				// Calendar MONTH is zero-based, hence the +1; fields are not zero-padded, so a
				// minute of 7 prints as "7", not "07".
				buffer.append("{").append(calendar.get(Calendar.YEAR)).append("-")
						.append(calendar.get(Calendar.MONTH) + 1).append("-").append(calendar.get(Calendar.DATE))
						.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
						.append(calendar.get(Calendar.MINUTE)).append(":").append(calendar.get(Calendar.SECOND))
						.append("}");
			} else {
				buffer.append(val.toString());
			}
			return;
		}
		// This type code writes nothing to the buffer.
		if (expr.type == 28) {
			DisCardUtil.discard();
			return;
		}

		throw new FormaterException("unexpect expression: '" + expr + "'");
	}

	// Expects exactly three targets: "?", a count and a data type. With the count at or below the
	// temp-table threshold, e.g. "fid XIN (?, 3, string)" becomes "fid IN (?, ?, ?)". Above the
	// threshold it becomes "( fid IN (SELECT FID FROM <temp table>) AND 1=? )". The count is
	// parsed with Integer.parseInt, so a non-numeric count throws NumberFormatException.
	protected void formatXinListExpr(SqlXinListExpr expr) throws FormaterException {
		String illegalStr = "illegal xin grammar,XIN grammar example: fid XIN (?, 1000, string)";
		if (expr.targetList.size() != 3) {
			throw new RuntimeException(illegalStr);
		}

		if (!"?".equals(expr.targetList.get(0).toString().trim())) {
			throw new RuntimeException(illegalStr);
		}

		int paramsLength = Integer.parseInt(expr.targetList.get(1).toString().trim());
		String paramDataType = expr.targetList.get(2).toString().trim();

		// Can itself throw when the count exceeds the configured maximum, before any text is
		// written.
		boolean isToTempTable = isToTempTable(paramsLength);

		Object pkTempTable = null;
		if (isToTempTable) {
			// large parameter lists are matched against a primary key temp table
			String routeKey = (String) formaterContext.getProperty("routeKey");

			KsqlTempTable ksqlTempTable = KsqlTempTableFactory.get();

			// The data type is matched ignoring case; only string, bigString and long create a
			// temp table, and anything else throws here.
			if ("string".equalsIgnoreCase(paramDataType)) {
				pkTempTable = ksqlTempTable.createPKString(routeKey);
			} else if ("bigString".equalsIgnoreCase(paramDataType)) {
				pkTempTable = ksqlTempTable.createPKBigString(routeKey);
			} else if ("long".equalsIgnoreCase(paramDataType)) {
				pkTempTable = ksqlTempTable.createPKLong(routeKey);
			} else {
				throw new RuntimeException("XIN grammar not support " + paramDataType
						+ " param data type.support data type [string/long]");
			}

			buffer.append("( ");
			formatExpr(expr.expr);
			buffer.append(" IN (");
			buffer.append("SELECT FID FROM ");
			buffer.append(ksqlTempTable.getTempTableName(pkTempTable));
			buffer.append(") AND 1=? )");
		} else {
			formatExpr(expr.expr);
			buffer.append(" IN (");
			for (int i = 0; i < paramsLength; ++i) {
				if (i != 0) {
					buffer.append(", ");
				}
				buffer.append("?");
			}
			buffer.append(")");
		}

		// Each XIN expression appends one XINItem to the "xinitems" list in formatting order,
		// creating the list on first use; the item tells the caller whether a temp table was used
		// and which one.
		String xinItemsKey = "xinitems";
		XINItem item = new XINItem(isToTempTable, pkTempTable);
		if (formaterContext != null) {
			if (formaterContext.getProperty(xinItemsKey) == null) {
				formaterContext.setProperty(xinItemsKey, new ArrayList<>());
			}
			((ArrayList) formaterContext.getProperty(xinItemsKey)).add(item);
		}
	}

	// Active only when the system property orm.opt.in.enable is "true"; otherwise it always
	// returns false and lists of any size are inlined. With the defaults, 1500 parameters exceed
	// the threshold of 1000 and return true, and 600000 exceed the maximum of 500000 and throw.
	protected boolean isToTempTable(int paramsLength) {
		if (Boolean.getBoolean("orm.opt.in.enable")) {
			int maxSize = Integer.parseInt(System.getProperty("orm.opt.in.maxsize", "500000"));
			if (paramsLength > maxSize) {
				throw new RuntimeException(
						"XIN query params length over the maximum:" + paramsLength + ">" + maxSize);
			}
			int toTempSize = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "1000"));
			return paramsLength > toTempSize;
		}
		return false;
	}

	// The name hooks below return their input unchanged; subclasses can override them to quote,
	// prefix or case-convert names.
	protected String formatTableName(String tableName) {
		return tableName;
	}

	protected String formatViewName(String name) {
		return name;
	}

	protected String formatConstraintName(String name) {
		return name;
	}

	protected String formatColumnName(String name) {
		return name;
	}

	protected String formateIndexName(String indexName) {
		return indexName;
	}

	protected int functionCount() {
		return this.funcList.size();
	}

	// Adds to both collections so lookup by index and by name stay in step.
	protected void addFunction(FunctionDef func) {
		this.funcList.add(func);
		this.funcMap.put(func.name, func);
	}

	// Removes the function from both the list and the name map.
	protected void removeParameter(FunctionDef func) {
		this.funcList.remove(func);
		this.funcMap.remove(func.name);
	}

	// An index outside the list throws IndexOutOfBoundsException before the map is touched.
	protected void removeFunctionAt(int index) {
		FunctionDef func = (FunctionDef) this.funcList.get(index);
		this.funcList.remove(index);
		this.funcMap.remove(func.name);
	}

	protected void clearFunction() {
		this.funcList.clear();
		this.funcMap.clear();
	}

	protected FunctionDef getFunction(int funcIndex) {
		return (FunctionDef) funcList.get(funcIndex);
	}

	protected FunctionDef getFunction(String funcName) {
		return (FunctionDef) funcMap.get(funcName);
	}

	// A null name always fails. Length is checked only when the limit is not -1, so with the
	// default of 30 a 31-character name throws.
	protected void validateCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
		if (stmt.name == null) {
			throw new FormaterException("table name cannot be null.");
		}

		if (max_length_of_table_name != -1) {
			if (stmt.name.length() > max_length_of_table_name) {
				throw new FormaterException(
						"table name greate than " + max_length_of_table_name + ", table name is '" + stmt.name + "'");
			}
		}
	}

	// Null or empty names are accepted without a length check.
	protected void validConstraintName(String constriantName) throws FormaterException {
		if (constriantName == null || constriantName.length() == 0) {
			return;
		}
		if (max_length_of_constraint_name != -1) {
			if (constriantName.length() > max_length_of_constraint_name) {
				throw new FormaterException("constraint name greate than " + max_length_of_constraint_name
						+ ", constraint name is '" + constriantName + "'");
			}
		}
	}

	// Creation runs the name through formateIndexName, while the drop form below uses the raw
	// name, so an override of that hook changes only CREATE INDEX.
	protected String getIndexName(SqlCreateIndexStmt stmt) {
		return formateIndexName(stmt.indexName);
	}

	protected String getIndexName(SqlDropIndexStmt stmt) {
		return stmt.indexName;
	}

	@Override
	public void process(SqlBinaryOpExpr expr, int leftBracket, int rightBracket, Map options) throws Exception {
		boolean appendBrace = true;

		if (options != null) {
			Boolean b = (Boolean) options.get("appendBrace");
			if (b != null) {
				appendBrace = b.booleanValue();
			}
		}

		for (int i = 0; i < leftBracket; ++i) {
			buffer.append("(");
		}

		// operator 8 is OR, 7 is AND; nested boolean operands are skipped here
		if (expr.left instanceof SqlBinaryOpExpr) {
			SqlBinaryOpExpr oExpr = (SqlBinaryOpExpr) expr.left;
			if (oExpr.operator != SqlBinaryOpExpr.BooleanOr
					&& oExpr.operator != SqlBinaryOpExpr.BooleanAnd) {
				formatBinaryOpExpr(oExpr, appendBrace);
			}
		} else {
			formatExpr(expr.left, appendBrace);
		}

		if (expr.operator == SqlBinaryOpExpr.BooleanOr) {
			buffer.append(" OR ");
		} else if (expr.operator == SqlBinaryOpExpr.BooleanAnd) {
			buffer.append(" AND ");
		}

		if (expr.right instanceof SqlBinaryOpExpr) {
			SqlBinaryOpExpr oExpr = (SqlBinaryOpExpr) expr.right;
			if (oExpr.operator != SqlBinaryOpExpr.BooleanOr
					&& oExpr.operator != SqlBinaryOpExpr.BooleanAnd) {
				formatBinaryOpExpr(oExpr, appendBrace);
			}
		} else {
			formatExpr(expr.right, appendBrace);
		}

		for (int i = 0; i < rightBracket; ++i) {
			buffer.append(")");
		}
	}

	// Hooks below are dialect specific; each must append its SQL to buffer the same way the
	// concrete methods here do.
	protected abstract void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException;

	protected abstract void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException;

	protected abstract void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException;

	protected abstract void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException;

	protected abstract void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException;

	protected abstract void formatIfStmt(SqlIfStmt stmt) throws FormaterException;

	protected abstract void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException;

	protected abstract void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException;

	protected abstract void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException;

	protected abstract void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException;

	protected abstract void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException;

	protected abstract void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException;

	protected abstract void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException;

	protected abstract void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException;

	protected abstract void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException;

	protected abstract void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException;

	protected abstract void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException;

	protected abstract void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException;

	protected abstract void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException;

	protected abstract void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException;

	protected abstract void formatColumnDef(SqlColumnDef columnDef) throws FormaterException;

	protected abstract void formatExecStmt(SqlExecStmt stmt) throws FormaterException;

	protected abstract void formatShowTablesStmt(SqlShowTablesStmt stmt) throws FormaterException;

	protected abstract void formatShowColumnsStmt(SqlShowColumnsStmt stmt) throws FormaterException;

	protected abstract void formatSelect(SqlSelect select) throws FormaterException;

	// Applies the replacement to each argument of a function call in place.
	private void replaceMethodInvokeExpr(SqlMethodInvokeExpr expr, Map replaceMap) throws FormaterException {
		for (int i = 0; i < expr.parameters.size(); i++) {
			replaceExpr((SqlExpr) expr.parameters.get(i), replaceMap);
		}
	}

	protected abstract void formatIdentity(SqlExpr expr);

	// Rewrites identifiers inside a binary expression, mutating the tree. IS and IS NOT rewrite
	// only the left side. AS keeps an identifier or string alias on the right unchanged and
	// rewrites only the aliased expression. Every other operator rewrites both operands.
	public void replaceBinaryOpExpr(SqlBinaryOpExpr expr, Map replaceMap) throws FormaterException {
		if (expr.operator == SqlBinaryOpExpr.Is) {
			replaceExpr(expr.left, replaceMap);
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.IsNot) {
			replaceExpr(expr.left, replaceMap);
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.Dot) {
			replaceExpr(expr.left, replaceMap);
			replaceExpr(expr.right, replaceMap);
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.Escape) {
			replaceExpr(expr.left, replaceMap);
			replaceExpr(expr.right, replaceMap);
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.Equality) {
			replaceExpr(expr.left, replaceMap);
			replaceExpr(expr.right, replaceMap);
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.Add) {

			// Both branches of this check call replaceExpr the same way, so nested binary operands
			// and leaf operands are handled alike.
			if (expr.left instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
				replaceExpr(binaryOpLeft, replaceMap);
			} else {
				replaceExpr(expr.left, replaceMap);
			}

			if (expr.right instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
				replaceExpr(binaryOpRight, replaceMap);
			} else {
				replaceExpr(expr.right, replaceMap);
			}
			return;
		}
		if (expr.operator == SqlBinaryOpExpr.BooleanOr) {
			if (expr.left instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
				replaceExpr(binaryOpLeft, replaceMap);
			} else {
				replaceExpr(expr.left, replaceMap);
			}

			if (expr.right instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
				replaceExpr(binaryOpRight, replaceMap);
			} else {
				replaceExpr(expr.right, replaceMap);
			}
			return;
		}

		if (expr.operator == SqlBinaryOpExpr.As) {
			replaceExpr(expr.left, replaceMap);
			if (expr.right instanceof SqlIdentifierExpr) {
				DisCardUtil.discard();
				return;
			} else if (expr.right instanceof SqlCharExpr) {
				DisCardUtil.discard();
				return;
			} else if (expr.right instanceof SqlNCharExpr) {
				DisCardUtil.discard();
				return;
			}
			replaceExpr(expr.right, replaceMap);
			return;
		}

		replaceExpr(expr.left, replaceMap);
		replaceExpr(expr.right, replaceMap);
	}

	@SuppressWarnings("unchecked")
	protected void replaceExpr(SqlExpr expr, Map replaceMap) throws FormaterException {
		if (expr == null) {
			throw new IllegalArgumentException("expr is null");
		}

		if (expr instanceof SqlAllColumnExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlIdentifierExpr) {
			String ident = ((SqlIdentifierExpr) expr).value;
			// An identifier whose key maps to null is left as it is.
			if (replaceMap.get(ident.toUpperCase()) != null) {
				((SqlIdentifierExpr) expr).value = (String) replaceMap.get(ident.toUpperCase());
			}
		} else if (expr instanceof SqlIntExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlDoubleExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlBinaryOpExpr) {
			replaceBinaryOpExpr((SqlBinaryOpExpr) expr, replaceMap);
		} else if (expr instanceof SqlMethodInvokeExpr) {
			replaceMethodInvokeExpr((SqlMethodInvokeExpr) expr, replaceMap);
		} else if (expr instanceof SqlAggregateExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlCharExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlNCharExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlVarRefExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlCaseExpr) {
			replaceCaseExpr((SqlCaseExpr) expr, replaceMap);
		} else if (expr instanceof SqlInListExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlExistsExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlInSubQueryExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlAllExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlBetweenExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlAnyExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlSomeExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlNullExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlDateTimeExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof QueryExpr) {
			DisCardUtil.discard();
		} else if (expr instanceof SqlPriorIdentifierExpr) {
			DisCardUtil.discard();
		} else {
			throw new FormaterException("unexpect expression: '" + expr + "'");
		}
	}

	// Walks the CASE value, every WHEN condition and result, and the ELSE part; the optional value
	// and ELSE are skipped when null.
	protected void replaceCaseExpr(SqlCaseExpr expr, Map replaceMap) throws FormaterException {
		if (expr.valueExpr != null) {
			replaceExpr(expr.valueExpr, replaceMap);
		}

		for (Iterator iter = expr.itemList.iterator(); iter.hasNext();) {
			SqlCaseItem caseItem = (SqlCaseItem) iter.next();
			replaceExpr(caseItem.conditionExpr, replaceMap);
			replaceExpr(caseItem.valueExpr, replaceMap);
		}
		if (expr.elseExpr != null) {
			replaceExpr(expr.elseExpr, replaceMap);
		}
	}

	// Matches the identifier, ignoring case, against a fixed set of KSQL catalog column tokens.
	protected boolean isToUpperCaseExpr(SqlIdentifierExpr expr) {
		if (expr.value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)
				|| expr.value.equalsIgnoreCase(Token.INDNAME.value)
				|| expr.value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)
				|| expr.value.equalsIgnoreCase(Token.TABNAME.value)
				|| expr.value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)
				|| expr.value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)
				|| expr.value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)
				|| expr.value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
			return true;
		}
		return false;
	}

	// Doubles every single quote from pos to the end of the builder, in place, and returns the
	// same builder. For "x = it's" with pos 4, the result is "x = it''s".
	protected StringBuilder handleComma(StringBuilder buff, int pos) {
		String tmpStr = buff.substring(pos);
		buff.replace(pos, buff.length(), tmpStr.replaceAll("'", "''"));
		return buff;
	}

	protected void enableSplitTag() {
		this.context.put(Split, Boolean.TRUE);
	}

	protected void disableSplitTag() {
		this.context.put(Split, Boolean.FALSE);
	}

	// An unset flag counts as false, which is the state right after format(Collection) clears
	// context.
	protected boolean isInsertSplitTag() {
		Boolean insert = (Boolean) this.context.get(Split);
		if (insert == null) {
			return false;
		}
		return insert;
	}

	protected void formatAnyExpr(SqlAnyExpr expr) throws FormaterException {
		buffer.append("ANY (");
		formatSelectBase(expr.subQuery);
		buffer.append(")");
	}

	// Wraps the whole test in parentheses, e.g. "(a NOT BETWEEN 1 AND 5)", so it keeps its
	// grouping inside larger conditions.
	protected void formatBetweenExpr(SqlBetweenExpr expr) throws FormaterException {
		buffer.append("(");
		formatExpr(expr.testExpr);

		if (expr.not) {
			buffer.append(" NOT BETWEEN ");
		}

		else {
			buffer.append(" BETWEEN ");
		}

		formatExpr(expr.beginExpr);
		buffer.append(" AND ");
		formatExpr(expr.endExpr);
		buffer.append(")");
	}

	protected void formatSomeExpr(SqlSomeExpr expr) throws FormaterException {
		buffer.append("SOME (");
		formatSelectBase(expr.subQuery);
		buffer.append(")");
	}

	// Writes the target list in order, joined by ", "; an empty list gives "x IN ()".
	protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
		formatExpr(expr.expr);
		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}

		boolean flag = false;
		for (Iterator iter = expr.targetList.iterator(); iter.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}

			SqlExpr exprItem = (SqlExpr) iter.next();
			formatExpr(exprItem);
			flag = true;
		}

		buffer.append(")");
	}

	// The comment text goes between single quotes without escaping, and the schema prefix is added
	// only when it is not empty.
	protected void formatCommentStmt(SqlCommentStmt stmt) throws FormaterException, SQLException {

		buffer.append("COMMENT ON COLUMN ");
		if (StringUtils.isNotEmpty(stmt.getSchema())) {
			buffer.append(stmt.getSchema()).append(".");
		}
		buffer.append(stmt.getTableName()).append(".").append(stmt.getColumnName());
		buffer.append("  IS '");
		buffer.append(stmt.getComment()).append("'");

	}

	protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException {
		buffer.append("DROP VIEW ");
		buffer.append(stmt.viewName);
	}

	protected void formatExiststExpr(SqlExistsExpr expr) throws FormaterException {
		if (expr.not) {
			buffer.append("NOT EXISTS (");
		} else {
			buffer.append("EXISTS (");
		}
		formatSelectBase(expr.subQuery);
		buffer.append(")");
	}

	// Writes each statement in turn. Between statements it adds ";" unless the previous text
	// already ends with one, then a newline, so "A" and "B;" give "A;\nB;". A trailing ";" is
	// added only when there is more than one statement, so a single statement is left without one.
	// An empty collection leaves buffer as it was.
	public String format(Collection stmtList) throws FormaterException {
		Iterator iter = stmtList.iterator();

		this.context.clear();

		boolean flag = false;
		while (iter.hasNext()) {
			if (flag) {
				// charAt(length - 1) relies on the previous statement having written at least one
				// character.
				if (buffer.charAt(buffer.length() - 1) != ';') {
					buffer.append(";");
				}
				buffer.append("\n");
			}

			SqlStmt stmt = (SqlStmt) iter.next();

			formatStmt(stmt);

			flag = true;
		}

		if (stmtList.size() > 1) {
			if (buffer.charAt(buffer.length() - 1) != ';') {
				buffer.append(";");
			}
		}

		// The hook runs once per call, after all statements are written, and before the builder's
		// text is returned.
		this.afterFormat(buffer);

		return buffer.toString();
	}

	protected void formatDropTableStmt(SqlDropTableStmt stmt) throws FormaterException {
		buffer.append("DROP TABLE ");
		buffer.append(formatTableName(stmt.tableName));
	}

	protected void formatDropTriggerStmt(SqlDropTriggerStmt stmt) throws FormaterException {
		buffer.append("DROP TRIGGER ");
		buffer.append(stmt.trggerName);
	}

	// The column list is optional; when present, each name goes through formatColumnName, e.g.
	// "CREATE VIEW v(a, b) AS SELECT ...".
	protected void formatCreateViewStmt(SqlCreateViewStmt stmt) throws FormaterException {
		buffer.append("CREATE VIEW ").append(formatViewName(stmt.name));
		if (stmt.columnList.size() != 0) {
			buffer.append("(");
			for (int i = 0; i < stmt.columnList.size(); ++i) {
				if (i != 0) {
					buffer.append(", ");
				}
				String colName = (String) stmt.columnList.get(i);
				buffer.append(formatColumnName(colName));
			}
			buffer.append(")");
		}

		buffer.append(" AS ");
		formatSelectBase(stmt.select);
	}

	protected void formatSelectStmt(SqlSelectStmt stmt) throws FormaterException {
		formatSelectBase(stmt.select);
	}

	protected void formatAlterViewStmt(SqlAlterViewStmt stmt) throws FormaterException {
		buffer.append("ALTER VIEW ").append(formatViewName(stmt.name));

		buffer.append(" AS ");
		formatSelectBase(stmt.select);
	}

	// A plain item writes "name = expr". A sub-query item writes the column list and query, e.g.
	// "(a, b) = (SELECT ...)". Any other item type throws FormaterException.
	protected void formateUpdateItem(AbstractUpdateItem abstract_item) throws FormaterException {
		if (abstract_item instanceof SqlUpdateItem) {
			SqlUpdateItem item = (SqlUpdateItem) abstract_item;
			buffer.append(item.name);
			buffer.append(" = ");
			formatExpr(item.expr);
		} else if (abstract_item instanceof SubQueryUpdateItem) {
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;
			boolean flag = false;
			buffer.append('(');
			for (Iterator iter = queryItem.columnList.iterator(); iter.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String column = (String) iter.next();
				buffer.append(column);
				flag = true;
			}
			buffer.append(") = (");
			formatSelectBase(queryItem.subQuery);
			buffer.append(")");
		} else {
			throw new FormaterException("unexpect update item: '" + abstract_item + "'");
		}
	}

	// Writes "UPDATE table [alias] SET item, item [WHERE condition]"; items are joined by ", " in
	// list order.
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		buffer.append("UPDATE ");

		buffer.append(update.updateTable.name);
		if (update.updateTable.alias != null) {
			buffer.append(" ");
			buffer.append(update.updateTable.alias);
		}
		buffer.append(" SET ");

		boolean flag = false;
		for (Iterator iter = update.updateList.iterator(); iter.hasNext();) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem) iter.next();
			if (flag) {
				buffer.append(", ");
			}
			formateUpdateItem(abstract_item);
			flag = true;
		}

		if (update.tableSource != null) {
			throw new FormaterException("update tableSource can't be null");
		}

		if (update.condition != null) {
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}
	}

	protected void formatInSubQueryExpr(SqlInSubQueryExpr expr) throws FormaterException {
		formatExpr(expr.expr);

		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}

		formatSelectBase(expr.subQuery);

		buffer.append(")");
	}

	// A simple CASE has a value after CASE, while a searched CASE omits it; each item writes one
	// WHEN ... THEN pair in order.
	protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
		buffer.append("CASE ");
		if (expr.valueExpr != null) {
			formatExpr(expr.valueExpr);
		}

		for (Iterator iter = expr.itemList.iterator(); iter.hasNext();) {
			buffer.append(" WHEN ");
			SqlCaseItem caseItem = (SqlCaseItem) iter.next();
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

	// Either a table source is used, when tableName is null or empty, or a plain table name is
	// used, and then a table source as well is rejected. formatHintForDelete runs between "DELETE
	// " and "FROM ", so subclasses can insert hints there.
	protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
		SqlDelete delete = stmt.delete;

		buffer.append("DELETE ");
		formatHintForDelete(stmt);

		if (delete.tableName == null || delete.tableName.length() == 0) {
			buffer.append("FROM ");
			formatTableSource(delete.tableSource);
		} else {
			if (delete.tableSource != null) {
				throw new FormaterException("not support");
			}

			buffer.append("FROM ");
			buffer.append(formatTableName(delete.tableName));
		}

		if (delete.condition != null) {
			buffer.append(" WHERE ");
			formatExpr(delete.condition);
		}
	}

	// Writes the table source alias and a trailing space when both the source and its alias are
	// set; otherwise it writes nothing.
	protected void formatDelStmtTableAlis(SqlDelete delete) {
		if (delete.tableSource != null && delete.tableSource.alias != null) {
			buffer.append(delete.tableSource.alias);
			buffer.append(" ");
		}
	}

	// Empty by default; subclasses may add a hint right after "DELETE ".
	protected void formatHintForDelete(SqlDeleteStmt stmt) throws FormaterException {
	}

	// Column entries may be identifiers or plain strings, and both go through formatColumnName;
	// any other entry throws. When valueList is empty, the statement is written as INSERT ...
	// SELECT from insert.subQuery.
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		buffer.append("INSERT INTO ");
		SqlInsert insert = stmt.insert;
		buffer.append(formatTableName(insert.tableName));
		if (!insert.columnList.isEmpty()) {
			buffer.append(" (");

			boolean flag = false;
			for (Iterator iter = insert.columnList.iterator(); iter.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				Object colItem = iter.next();

				if (colItem instanceof SqlIdentifierExpr) {
					SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
					buffer.append(formatColumnName(identExpr.value));
				} else if (colItem instanceof String) {
					buffer.append(formatColumnName((String) colItem));
				} else {
					throw new FormaterException("unexpect expression: '" + colItem + "'");
				}
				flag = true;
			}

			buffer.append(")");
		}

		if (insert.valueList.size() != 0) {
			buffer.append(" VALUES (");

			boolean flag = false;
			for (Iterator iter = insert.valueList.iterator(); iter.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				SqlExpr valueExpr = (SqlExpr) iter.next();
				formatExpr(valueExpr);
				flag = true;
			}

			buffer.append(")");
		} else {
			buffer.append(" ");
			formatSelectBase(stmt.insert.subQuery);
		}

	}

	// The three checks are mutually exclusive and cover all four unique/cluster combinations, so
	// exactly one prefix is written. In the column list, mode 0 writes nothing, leaving the
	// database's default ascending order, and any other mode writes DESC.
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		if (stmt.isUnique) {
			buffer.append(stmt.isCluster ? "CREATE UNIQUE CLUSTERED INDEX " : "CREATE UNIQUE INDEX ");
		}

		if (stmt.isCluster && !stmt.isUnique) {
			buffer.append("CREATE CLUSTERED INDEX ");
		}

		if (!stmt.isCluster && !stmt.isUnique) {
			buffer.append("CREATE INDEX ");
		}

		buffer.append(getIndexName(stmt));

		buffer.append(" ON ");
		buffer.append(formatTableName(stmt.tableName));

		buffer.append(" (");
		boolean flag = false;
		for (Iterator iter = stmt.itemList.iterator(); iter.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}

			SqlOrderByItem orderByIterm = (SqlOrderByItem) iter.next();
			formatExpr(orderByIterm.expr);
			if (orderByIterm.mode == 0) {
				DisCardUtil.discard();
			} else {
				buffer.append(" DESC");
			}
			flag = true;
		}
		buffer.append(")");
	}

	protected void formatTrancateTableStmt(SqlTrancateTableStmt stmt) throws FormaterException {
		buffer.append("TRUNCATE TABLE ");
		buffer.append(formatTableName(stmt.tableName));
	}

	// Arguments are formatted with appendBrace false. An OVER clause is added only when hasOver()
	// is true, e.g. "SUM(x) OVER(PARTITION BY a ORDER BY b DESC)". In OVER ordering, mode 0 writes
	// ASC, mode 1 writes DESC and any other mode writes no direction.
	protected void formatAggregateExprExpr(SqlAggregateExpr expr) throws FormaterException {
		buffer.append(expr.methodName);
		buffer.append("(");
		if (expr.option == SqlAggregateExpr.Distinct) {
			buffer.append("DISTINCT ");
		}
		boolean flag = false;
		for (Iterator iter = expr.paramList.iterator(); iter.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}
			SqlExpr param = (SqlExpr) iter.next();
			formatExpr(param, false);
			flag = true;
		}
		buffer.append(")");
		if (!expr.hasOver()) {
			return;
		}
		buffer.append(" OVER(");
		flag = false;
		if (expr.overExpr.partition.size() > 0)
			buffer.append("PARTITION BY ");
		for (SqlExpr item : expr.overExpr.partition) {
			if (flag) {
				buffer.append(", ");
			}
			formatExpr(item);
			flag = true;
		}
		if (expr.overExpr.orderBy.size() > 0)
			buffer.append(" ORDER BY ");
		flag = false;
		for (SqlOrderByItem item : expr.overExpr.orderBy) {
			if (flag) {
				buffer.append(", ");
			}
			formatExpr(item.expr);
			if (item.mode == 0) {
				buffer.append(" ASC");
			} else if (item.mode == 1) {
				buffer.append(" DESC");
			}
			flag = true;
		}
		buffer.append(")");
	}

	// The text is written between quotes as stored, without doubling embedded quotes.
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		buffer.append("'");
		buffer.append(expr.text);
		buffer.append("'");
	}

	protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
		buffer.append("N'");
		buffer.append(expr.text);
		buffer.append("'");
	}

	protected void formatAllExpr(SqlAllExpr expr) throws FormaterException {
		buffer.append("ALL (");
		formatSelectBase(expr.subQuery);
		buffer.append(")");
	}

	// Identifiers that start with a double quote are upper-cased whole, so "\"abc\"" becomes
	// "\"ABC\""; null, empty or unquoted names are written as they are.
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		if (ident == null || ident.length() == 0 || ident.charAt(0) != '"') {
			buffer.append(ident);
		} else {
			buffer.append(ident.toUpperCase());
		}
	}

	// The schema prefix is optional, but a null function name throws after "DROP FUNCTION " has
	// already been written.
	protected void formatDropFunction(SqlDropFunctionStmt stmt) throws FormaterException {
		buffer.append("DROP FUNCTION ");

		if (stmt.schema != null) {
			buffer.append(stmt.schema);
			buffer.append(".");
		}

		if (stmt.functionName != null) {
			buffer.append(stmt.functionName);
		} else {
			throw new FormaterException("function name cannot be null");
		}
	}

	// Always wraps the operand in parentheses, so "NOT (a = 1)" keeps its meaning whatever the
	// operand's precedence.
	protected void formatNotExpr(SqlNotExpr notExpr) throws FormaterException {
		buffer.append("NOT ");
		buffer.append("(");
		formatExpr(notExpr.expr);
		buffer.append(")");
	}

	protected void formatDropIndexStmt(SqlDropIndexStmt stmt) throws FormaterException {
		buffer.append("DROP INDEX ");
		buffer.append(getIndexName(stmt));
	}

	protected void formatNullExpr(SqlNullExpr expr) {
		buffer.append("NULL");
	}

	protected void formatEmptyExpr(SqlEmptyExpr expr) {
		buffer.append("EMPTY");
	}

	// Subclasses can call this for function names they do not support; it always throws.
	protected void formeatUnkownMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
		throw new FormaterException("unexpect function, function name is '" + expr.methodName + "'");
	}

	protected void formatQueryExpr(QueryExpr expr) throws FormaterException {
		buffer.append('(');
		formatSelectBase(expr.subQuery);
		buffer.append(')');
	}

	protected void formatVarRef(SqlVarRefExpr expr) throws FormaterException {
		buffer.append(expr.text);
	}

	// Counts every AND/OR node reachable through nested AND/OR operands, using an explicit stack
	// rather than recursion, and throws IllegalArgumentException when the count exceeds
	// andOrDeepth. For "a = 1 AND b = 2 OR c = 3" the count is 2. Non-AND/OR operators are not
	// searched, so conditions inside them are not counted.
	private void checkAndOrLevel(SqlExpr condition) {
		if (!checkAndOrDeepth || condition == null) {
			return;
		}
		int deep = 0;
		Stack<SqlExpr> exprs = new Stack<>();
		exprs.push(condition);
		while (!exprs.isEmpty()) {
			SqlExpr expr = exprs.pop();
			if (expr != null && expr instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr sqlBinaryOpExpr = (SqlBinaryOpExpr) expr;
				String exprWord = sqlBinaryOpExpr.getExprWord();
				if (exprWord != null
						&& ("AND".equalsIgnoreCase(exprWord) || "OR".equalsIgnoreCase(exprWord))) {
					deep++;
					SqlExpr left = sqlBinaryOpExpr.left;
					if (left != null && left instanceof SqlBinaryOpExpr) {
						exprs.push(left);
					}
					SqlExpr right = sqlBinaryOpExpr.right;
					if (right != null && right instanceof SqlBinaryOpExpr) {
						exprs.push(right);
					}
				}
			}
		}
		if (deep > andOrDeepth) {
			throw new IllegalArgumentException("Too many 'AND' or 'OR' conditions [" + deep + "],exceed the maxsize ["
					+ andOrDeepth + "].");
		}
	}

	// Counts every UNION node in the tree, using an explicit stack, and throws
	// IllegalArgumentException when the count exceeds unionDeepth. For example, "A UNION B UNION
	// C" counts 2, whatever the nesting or options.
	private void checkUnionLevel(SqlObject sqlObject) {
		if (!checkUnionDeepth) {
			return;
		}
		int deep = 0;
		Stack<SqlObject> exprs = new Stack<>();
		exprs.push(sqlObject);
		while (!exprs.isEmpty()) {

			sqlObject = exprs.pop();
			if (sqlObject != null && sqlObject instanceof SqlUnionSelect) {
				deep++;
				SqlUnionSelect union = (SqlUnionSelect) sqlObject;
				SqlSelectBase left = union.left;
				if (left != null && left instanceof SqlUnionSelect) {
					exprs.push(left);
				}
				SqlSelectBase right = union.right;
				if (right != null && right instanceof SqlUnionSelect) {
					exprs.push(right);
				}
			}
		}
		if (deep > unionDeepth) {
			throw new IllegalArgumentException("Too many uinon[" + deep + "],exceed the maxsize " + "[" + unionDeepth + "].");
		}
	}

}
