/*
 * Helpers over Druid's parsed SQL tree for the sharding layer: quoting and unquoting table names,
 * rendering SQL with its parameters inlined as text, finding the plain tables a select block reads
 * from, and reshaping an IN, LIKE or comparison node so its placeholder count matches how many
 * values a parameter holds. The methods share no state. wrapSQLTableName reads the database type
 * from the current connection holder. expandInOrLike edits the tree in place, so the node it gets
 * must still be attached to its parent.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.util.DevTag;

/**
 * SQL语句的辅助工具类
 */
public class SQLUtil {

	/**
	 * Backquotes the name only on MySQL, and only when it does not already start with a backquote;
	 * other databases get the name unchanged. On MySQL the name must be non-empty for the charAt
	 * check.
	 */
	public static String wrapSQLTableName(String tableName) {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch(dbType) {
		case mysql:
			if (tableName.charAt(0) != '`') {
				return "`" + tableName + "`";
			}
		// An already backquoted MySQL name falls through to here and is returned as it is.
		default:
			break;
		}
		
		return tableName;
	}
	
	/**
	 * 去除表名两端的分界符
	 * 
	 * @param tableName
	 * @return
	 */
	public static String unWrapSQLTableName(String tableName) {
		// The first character picks the delimiter, and the last character must match it. For
		// example 'orders' and "orders" both give orders, while "orders` throws. The name must be
		// non-empty.
		char ch = tableName.charAt(0);
		if (ch == '\'' || ch == '"' || ch == '`') {
			if (tableName.charAt(tableName.length()-1) == ch) {
				return tableName.substring(1, tableName.length() - 1);
			}
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "SQLUtil_0", "表名不规范:{0}", new Object[]{tableName}));
		}

		return tableName;
	}

	/**
	 * 将SQL和参数列表转换成SQL字符串
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public static String toSQLString(String sql, Object[] params) {
		// With nothing to bind, the SQL is returned untouched and is not parsed.
		if (params == null || params.length == 0) {
			return sql;
		}

		List<Object> parameters = new ArrayList<>(params.length + 2);
		// Arrays and Iterables are flattened one level so that each element fills one placeholder.
		// For example, params {1, new int[]{2, 3}, null} become the list [1, 2, 3, null].
		// Collections nested inside them are not flattened further.
		for (Object obj : params) {
			if (obj == null) {
				parameters.add(null);
			} else if (obj.getClass().isArray()) {
				int n = Array.getLength(obj);
				for (int j = 0; j < n; j++) {
					parameters.add(Array.get(obj, j));
				}
			} else if (obj instanceof Iterable<?>) {
				Iterator<?> iter = ((Iterable<?>) obj).iterator();
				while (iter.hasNext()) {
					parameters.add(iter.next());
				}
			} else {
				parameters.add(obj);
			}
		}

		// The SQL is always parsed and printed with the MySQL dialect, whatever the connection's
		// database is.
		String dbType = "mysql";
		List<SQLStatement> statementList = SQLUtils.parseStatements(sql, dbType);
		String sqlWithParameter = SQLUtils.toSQLString(statementList, DbType.valueOf(dbType), parameters);
		return sqlWithParameter;
	}

	/**
	 * Collects the plain tables of the nearest enclosing select query: one for a single-table
	 * FROM, and two for a join whose sides are both plain tables. A join with a nested join or
	 * subquery on either side throws, and so does any other FROM kind. A union source gives an
	 * empty list, as does an enclosing union query that is not a query block. The expression must
	 * lie inside a select query, because the climb up the parents stops only there.
	 */
	public static List<SQLExprTableSource> prepareOwnerList(SQLObject expr) {
		List<SQLExprTableSource> prepareOwnerList = new ArrayList<>();

		SQLObject selectQuery = expr.getParent();
		while (!(selectQuery instanceof SQLSelectQuery)) {
			selectQuery = selectQuery.getParent();
		}
		if (selectQuery instanceof SQLSelectQueryBlock) {
			SQLSelectQueryBlock sqb = ((SQLSelectQueryBlock) selectQuery);
			SQLTableSource from = sqb.getFrom();
			if (from instanceof SQLExprTableSource) {
				prepareOwnerList.add((SQLExprTableSource) from);
			} else if (from instanceof SQLJoinTableSource) {
				SQLJoinTableSource js = (SQLJoinTableSource) from;
				SQLTableSource jsLeft = js.getLeft();
				SQLTableSource jsRight = js.getRight();
				if (jsLeft instanceof SQLExprTableSource) {
					prepareOwnerList.add((SQLExprTableSource) jsLeft);
				} else {
					throw new UnsupportedOperationException(BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", new Object[]{jsLeft.getClass()}));
				}
				if (jsRight instanceof SQLExprTableSource) {
					prepareOwnerList.add((SQLExprTableSource) jsRight);
				} else {
					throw new UnsupportedOperationException(BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", new Object[]{jsRight.getClass()}));
				}
			} else if (from instanceof SQLUnionQueryTableSource) {
				// union sources add no owners
			} else {
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", new Object[]{from.getClass()}));
			}
		}
		return prepareOwnerList;
	}
	
	
	/**
	 * Returns the value to bind and rewrites exp in the tree so it holds as many placeholders as
	 * the parameter has values. Null, an empty List, or an empty array, collection or iterable
	 * binds null with one placeholder. A one-element List binds its element, and any other single
	 * value binds itself.
	 */
	public static Object expandInOrLike(SQLExpr exp, Object param) {
		DevTag.expandArrayParameters();
		Object value = param;
		int parameterCount = 1;
		if (param != null) {
			boolean processed = false;
			if (param instanceof List<?>) {
				List<Object> vs = (List<Object>) param;
				if (vs.isEmpty()) {
					value = null;
					processed = true;
				} else if (vs.size() == 1) {
					value = vs.get(0);
					processed = true;
				}
			}
			// Arrays, collections and other iterables are counted by their elements, and the
			// parameter itself stays the returned value.
			if (!processed) {
				if (param.getClass().isArray()) {
					parameterCount = Array.getLength(param);
				} else if (param instanceof Collection<?>) {
					parameterCount = ((Collection<?>) param).size();
				} else if (param instanceof Iterable<?>) {
					int j = 0;
					for (@SuppressWarnings("unused") Object ignored : (Iterable<?>) param) {
						j++;
					}
					parameterCount = j;
				}
				value = param;
				if (parameterCount == 0) {
					parameterCount = 1;
					value = null;
				}
			}
		}

		// LIKE has no list form, so several values become an OR chain of LIKEs on a cloned left
		// side. For example, three values turn a LIKE ? into ((a LIKE ? OR a LIKE ?) OR a LIKE ?),
		// with placeholder indexes 0, 1 and 2. The parent must accept replacement.
		if (parameterCount > 1 && exp instanceof SQLBinaryOpExpr
				&& ((SQLBinaryOpExpr) exp).getOperator() == SQLBinaryOperator.Like) {
			SQLBinaryOpExpr likeExpr = null;
			for (int j = 0; j < parameterCount; j++) {
				SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
				ref.setIndex(j);
				SQLBinaryOpExpr be = new SQLBinaryOpExpr(((SQLBinaryOpExpr) exp).getLeft().clone(),
						SQLBinaryOperator.Like, ref);
				if (likeExpr == null) {
					likeExpr = be;
				} else {
					likeExpr = new SQLBinaryOpExpr(likeExpr, SQLBinaryOperator.BooleanOr, be);
				}
			}
			SQLReplaceable parent = (SQLReplaceable) exp.getParent();
			parent.replace(exp, likeExpr);
			exp = likeExpr;
		} else if (parameterCount > 1 && !(exp instanceof SQLInListExpr)) {
			SQLInListExpr inExpr = new SQLInListExpr(((SQLBinaryOpExpr) exp).getLeft());
			List<SQLExpr> inList = inExpr.getTargetList();
			for (int j = 0; j < parameterCount; j++) {
				SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
				ref.setParent(exp);
				ref.setIndex(j);
				inList.add(ref);
			}
			SQLReplaceable parent = (SQLReplaceable) exp.getParent();
			parent.replace(exp, inExpr);
			exp = inExpr;
		} else if (exp instanceof SQLInListExpr) {
			SQLInListExpr inExpr = (SQLInListExpr) exp;
			List<SQLExpr> inList = inExpr.getTargetList();
			if (inList.size() != parameterCount) {
				inList.clear();
				for (int j = 0; j < parameterCount; j++) {
					SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
					ref.setParent(exp);
					ref.setIndex(j);
					inList.add(ref);
				}
			}
		} else if (exp instanceof SQLBinaryOpExpr || exp instanceof SQLBetweenExpr 
				|| (exp instanceof SQLMethodInvokeExpr && "UDT_VARCHAR(?)".equals(exp.toString().toUpperCase()))) {
			;
		} else {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "ConditionShardingSQL_1", "在这增加对SQL ?的修改:{0} ", new Object[]{exp.getClass()}));
		}
		
		return value;
	}
}
