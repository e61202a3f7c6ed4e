/*
 * Wraps one SQL condition from the Druid syntax tree, together with the position index it is
 * given, and works out three facts once, during construction: the table object that owns the
 * tested column, the column name, and the kind of filter. The constructor calls init, which runs
 * parseOwner, then parseField, then parseFilterType. parseOwner and parseField both use
 * getFieldPrimaryExpr to pick the tested side of the condition. Any shape the code does not handle
 * throws UnsupportedOperationException, so such a condition can never be built. The getters only
 * return the cached results.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.sharding.sql.FilterType;

public class ConditionInfo {

	private SQLExpr expr;
	private int posIndex;
	private SQLObject owner;
	private String field;
	private FilterType filterType;

	public ConditionInfo(SQLExpr expr, int posIndex) {
		this.expr = expr;
		this.posIndex = posIndex;
		
		// Because parsing runs here, any unsupported shape fails the constructor itself, and the
		// cached fields do not follow later changes to expr.
		init();
	}

	private void init() {
		owner = parseOwner();
		field = parseField();
		filterType = parseFilterType();
	}

	public SQLObject getOwner() {
		return owner;
	}

	public SQLExpr getSQLExpr() {
		return expr;
	}

	public int getPosIndex() {
		return posIndex;
	}
	
	@Override
	public String toString() {
		return expr.toString();
	}

	public String getField() {
		return field;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	/**
	 * A bare column must already have a resolved owner; otherwise the condition is rejected and a
	 * table qualifier is asked for. A qualified column returns its resolved owner as is, which may
	 * be null. Placeholders, CASE, nested comparisons and function calls yield a null owner,
	 * meaning the condition has no table.
	 */
	private SQLObject parseOwner() {
		SQLExpr fieldExpr = getFieldPrimaryExpr();
		if (fieldExpr instanceof SQLIdentifierExpr) {
			SQLObject owner = ((SQLIdentifierExpr) fieldExpr).getResolvedOwnerObject();
			if (owner == null) {
				throw new UnsupportedOperationException(
						BosRes.get("bos-xdb", "ConditionInfo_0", "字段{0}需要指定表名:{1}", new Object[] { fieldExpr, expr }));
			}
			return owner;
		} else if (fieldExpr instanceof SQLPropertyExpr) {
			SQLPropertyExpr propertyExpr = (SQLPropertyExpr) fieldExpr;
			return propertyExpr.getResolvedOwnerObject();
		} else if (fieldExpr instanceof SQLAggregateExpr) {
			// Aggregates come only from HAVING-style conditions, which sharding rejects. Since
			// init runs this method first, parseField never sees an aggregate.
			throw new UnsupportedOperationException(  BosRes.get("bos-xdb", "ConditionInfo_2", "分片不支持having条件:{0} ",new Object[] { expr }) );
		} else if (fieldExpr instanceof SQLVariantRefExpr) {
			// sql= ? and ? and xxx=?
			return null;
		} else if (fieldExpr instanceof SQLCaseExpr) {
			// case when xxxx then 1 else
			return null;
		} else if (fieldExpr instanceof SQLBinaryOpExpr) {
			// (select x from t limit 1) = y
			return null;
		} else if (fieldExpr instanceof SQLMethodInvokeExpr) {
			// NEWID() = UUID()
			return null;
		} else {
			throw new UnsupportedOperationException(  BosRes.get("bos-xdb", "ConditionInfo_3", "须增加parseOwner的解析:{0} ",new Object[] { fieldExpr.getClass() }) );
		}
	}

	/**
	 * 字段名称
	 *
	 * @return 条件中的字段名称
	 */
	private String parseField() {
		// Returns the bare column name, or the column part of a qualified name (t.fid gives fid).
		// A placeholder returns its own text, and CASE, nested comparisons and function calls
		// return an empty string.
		SQLExpr fieldExpr = getFieldPrimaryExpr();
		if (fieldExpr instanceof SQLIdentifierExpr) {
			return ((SQLIdentifierExpr) fieldExpr).getName();
		} else if (fieldExpr instanceof SQLPropertyExpr) {
			SQLPropertyExpr propertyExpr = (SQLPropertyExpr) fieldExpr;
			return propertyExpr.getName();
		} else if (fieldExpr instanceof SQLVariantRefExpr) {
			return String.valueOf(fieldExpr);
		} else if (fieldExpr instanceof SQLCaseExpr) {
			return "";
		} else if (fieldExpr instanceof SQLBinaryOpExpr) {
			return "";
		} else if (fieldExpr instanceof SQLMethodInvokeExpr) {
			return "";
		} else {
			throw new UnsupportedOperationException(  BosRes.get("bos-xdb", "ConditionInfo_4", "须增加parseField的解析:{0} ",new Object[] { fieldExpr.getClass() }) );
		}
	}

	/**
	 * Picks the tested expression: the left side of IN, the left operand of a binary operator, the
	 * identifier itself, or the tested value of BETWEEN. For a.fid = ? this gives a.fid, and for ?
	 * = x it gives the placeholder.
	 */
	private SQLExpr getFieldPrimaryExpr() {
		SQLExpr fieldExpr;
		if (expr instanceof SQLInListExpr) {
			fieldExpr = ((SQLInListExpr) expr).getExpr();
		} else if (expr instanceof SQLBinaryOpExpr) {
			SQLBinaryOpExpr op = (SQLBinaryOpExpr) expr;
			fieldExpr = op.getLeft();
		} else if (expr instanceof SQLIdentifierExpr) {
			fieldExpr = (SQLIdentifierExpr) expr;
		} else if (expr instanceof SQLBetweenExpr) {
			fieldExpr = ((SQLBetweenExpr) expr).testExpr;
		} else if (expr instanceof SQLMethodInvokeExpr && ("UDT_INTTABLE(?)".equals(expr.toString().toUpperCase())
				|| "UDT_VARCHARTABLE(?)".equals(expr.toString().toUpperCase())
				|| "UDT_NVARCHARTABLE(?)".equals(expr.toString().toUpperCase()))) {
			SQLObject parent = expr.getParent();
			// Walks up through any depth of nesting until it reaches the nearest enclosing IN
			// subquery.
			while (parent != null && !(parent instanceof SQLInSubQueryExpr)) {
				parent = parent.getParent();
			}
			if (parent == null) {
				throw new UnsupportedOperationException( "Cant not found parameter's sharding field owner: " + expr);
			}
			// Returns at once and skips the shared return below.
			return ((SQLInSubQueryExpr) parent).getExpr();
		} else {
			throw new UnsupportedOperationException(  BosRes.get("bos-xdb", "ConditionInfo_4", "须增加parseField的解析:{0}",new Object[] { expr.getClass() }) );
		}
		return fieldExpr;
	}

	/**
	 * Maps the condition to a FilterType. Both != and <> count as not_eq, and LIKE and ILIKE both
	 * count as like. Any other operator, including AND and OR, gives other, so such a condition
	 * does not throw here.
	 */
	private FilterType parseFilterType() {
		if (expr instanceof SQLInListExpr) {
			if (((SQLInListExpr) expr).isNot()) {
				return FilterType.not_in_range;
			} else {
				return FilterType.in_range;
			}
		} else if (expr instanceof SQLBinaryOpExpr) {
			SQLBinaryOperator op = ((SQLBinaryOpExpr) expr).getOperator();
			if (op == SQLBinaryOperator.Equality) {
				return FilterType.eq;
			} else if (op == SQLBinaryOperator.NotEqual || op == SQLBinaryOperator.LessThanOrGreater) {
				return FilterType.not_eq;
			} else if (op == SQLBinaryOperator.GreaterThan) {
				return FilterType.gt;
			} else if (op == SQLBinaryOperator.GreaterThanOrEqual) {
				return FilterType.ge;
			} else if (op == SQLBinaryOperator.LessThan) {
				return FilterType.lt;
			} else if (op == SQLBinaryOperator.LessThanOrEqual) {
				return FilterType.le;
			} else if (op == SQLBinaryOperator.Like || op == SQLBinaryOperator.ILike) {
				return FilterType.like;
			} else if (op == SQLBinaryOperator.NotLike) {
				return FilterType.not_like;
			} else {
				return FilterType.other;
			}
		} else if (expr instanceof SQLBetweenExpr) {
			if (((SQLBetweenExpr) expr).isNot()) {
				return FilterType.not_between_and;
			} else {
				return FilterType.between_and;
			}
		} else if (expr instanceof SQLMethodInvokeExpr && ("UDT_INTTABLE(?)".equals(expr.toString().toUpperCase())
				|| "UDT_VARCHARTABLE(?)".equals(expr.toString().toUpperCase())
				|| "UDT_NVARCHARTABLE(?)".equals(expr.toString().toUpperCase()))) {
			// Same walk up the tree as in getFieldPrimaryExpr. NOT IN over the table function
			// becomes not_in_range.
			SQLObject parent = expr.getParent();
			while (parent != null && !(parent instanceof SQLInSubQueryExpr)) {
				parent = parent.getParent();
			}
			if (parent == null) {
				throw new UnsupportedOperationException( "Cant not found parameter's sharding field owner: " + expr);
			}
			if (((SQLInSubQueryExpr) parent).isNot()) {
				return FilterType.not_in_range;
			} else {
				return FilterType.in_range;
			}
		} else {
			throw new UnsupportedOperationException(  BosRes.get("bos-xdb", "ConditionInfo_5", "须增加parseFilterType的判断:{0}",new Object[] { expr.getClass() }) );
		}
	}
}
