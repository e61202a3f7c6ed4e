/*
 * The state of a pass lives in the fields: paramIndex reads originalParams in order, newParams
 * collects the output values, flatPos counts output positions with arrays expanded, and root is
 * the first visited node. A placeholder outside an IN list copies its parameter through, while
 * visit(SQLInListExpr) rewrites lists. One instance serves one pass over one statement, and
 * getSQLInfo is read after it.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Brings the IN lists of a statement to the one-parameter form that the condition visitors count
 * on: an IN list takes exactly one parameter position. The extract pass (merge false) turns the
 * literal values of IN lists into placeholders and inserts their values into the parameters,
 * recording their flattened positions in ep. The merge pass (merge true) folds an IN list of
 * several placeholders into one placeholder bound to an array of their values. The statement is
 * changed in place and the parameters are rebuilt in placeholder order; params beyond the last
 * placeholder are kept at the end.
 */
public class SQLParameterVisitor extends SQLASTVisitorAdapter {

	/**
	 * When null, the extract pass records no positions.
	 */
	protected ExtractParameterPosition ep;

	private final Object[] originalParams;
	private final boolean merge;
	private final List<Object> newParams = new ArrayList<>();
	private SQLObject root;
	private int paramIndex;
	private int flatPos;
	private int extractNewParameterCount;
	private boolean extractNewParameter;

	public SQLParameterVisitor(Object[] originalParams, boolean merge) {
		// Null params count as none; every placeholder then gets null from nextParam.
		this.originalParams = originalParams == null ? new Object[0] : originalParams;
		this.merge = merge;
	}

	@Override
	public void preVisit(SQLObject x) {
		if (root == null) {
			root = x;
		}
	}

	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if ("?".equals(x.getName())) {
			addParam(nextParam());
		}
		return false;
	}

	@Override
	public boolean visit(SQLInListExpr x) {
		if (x.getExpr() != null) {
			// The left side is visited first, so its placeholders keep their place ahead of the
			// list's.
			x.getExpr().accept(this);
		}
		List<SQLExpr> targets = x.getTargetList();
		if (merge) {
			// Only lists of two or more bare placeholders are folded; IN (?, ?, ?) with 1, 2, 3
			// becomes IN (?) bound to [1, 2, 3], and any other list is visited target by target.
			if (targets.size() > 1 && allPlaceholders(targets)) {
				List<Object> values = new ArrayList<>(targets.size());
				for (int i = 0, n = targets.size(); i < n; i++) {
					// Flattening lets a placeholder bound to an array or Iterable give its
					// elements: IN (?, ?) with [1, 2] and 3 yields [1, 2, 3].
					flatten(nextParam(), values);
				}
				targets.clear();
				targets.add(placeholder(x));
				addParam(values.toArray());
				extractNewParameterCount++;
				extractNewParameter = true;
			} else {
				acceptAll(targets);
			}
		} else {
			for (int i = 0, n = targets.size(); i < n; i++) {
				SQLExpr t = targets.get(i);
				// Numeric and valuable literals become placeholders; other targets, existing
				// placeholders among them, are visited as usual.
				if (t instanceof SQLNumericLiteralExpr || t instanceof SQLValuableExpr) {
					if (ep != null) {
						// The position is taken before addParam advances flatPos: after an array
						// of 3 and a plain value, the next literal records 4.
						ep.add(flatPos);
					}
					addParam(t instanceof SQLNumericLiteralExpr ? ((SQLNumericLiteralExpr) t).getNumber()
							: ((SQLValuableExpr) t).getValue());
					targets.set(i, placeholder(x));
					extractNewParameterCount++;
					extractNewParameter = true;
				} else {
					t.accept(this);
				}
			}
		}
		return false;
	}

	private void acceptAll(List<SQLExpr> exprs) {
		for (SQLExpr e : exprs) {
			e.accept(this);
		}
	}

	private static boolean allPlaceholders(List<SQLExpr> targets) {
		for (SQLExpr t : targets) {
			if (!(t instanceof SQLVariantRefExpr) || !"?".equals(((SQLVariantRefExpr) t).getName())) {
				return false;
			}
		}
		return true;
	}

	private static SQLVariantRefExpr placeholder(SQLObject parent) {
		SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
		ref.setParent(parent);
		return ref;
	}

	private Object nextParam() {
		// Past the end of originalParams, null is supplied.
		return paramIndex < originalParams.length ? originalParams[paramIndex++] : null;
	}

	private void addParam(Object value) {
		newParams.add(value);
		// An array moves flatPos by its length, so [7, 8] moves it by 2; an Iterable counts as one
		// position here.
		if (value != null && value.getClass().isArray()) {
			flatPos += Array.getLength(value);
		} else {
			flatPos++;
		}
	}

	private static void flatten(Object value, List<Object> into) {
		if (value != null && value.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				into.add(Array.get(value, i));
			}
		} else if (value instanceof Iterable) {
			for (Object v : (Iterable<?>) value) {
				into.add(v);
			}
		} else {
			into.add(value);
		}
	}

	public boolean isExtractNewParameter() {
		return extractNewParameter;
	}

	public int getExtractNewParameterCount() {
		return extractNewParameterCount;
	}

	/**
	 * The SQL text of the visited statement with the rebuilt parameters; it is a sharding SQL.
	 */
	public SQLInfo getSQLInfo() {
		List<Object> params = new ArrayList<>(newParams);
		// Params that no placeholder consumed follow the rebuilt ones, in their original order.
		for (int i = paramIndex; i < originalParams.length; i++) {
			params.add(originalParams[i]);
		}
		return new SQLInfo(root == null ? null : root.toString(), params.toArray(), true);
	}
}
