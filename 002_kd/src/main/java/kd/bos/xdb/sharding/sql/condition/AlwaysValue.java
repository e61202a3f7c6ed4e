/*
 * Classifies a list of SQL condition expressions as always true, always false or undecided by
 * checking binary comparisons whose two sides are literals or bound placeholder values. of passes
 * each expression to testAlways, which runs a generated Evalor twice with PrimaryExecutor
 * callbacks: once looking for leaves that are always true, then once for leaves that are always
 * false. Each leaf verdict comes from the private overload, which resolves both operands through
 * getExprValue and the placeholder value provider.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLTextLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.xdb.sharding.sql.condition.eval.Evalor;
import kd.bos.xdb.sharding.sql.condition.eval.PrimaryExecutor;
import kd.bos.xdb.sharding.sql.condition.eval.SQLExprEvalorGenner;

public enum AlwaysValue {
	always_true, always_false, always_none;	
		
	/**
	 * An empty list counts as always true; mixed verdicts across expressions, including any
	 * always_none, give always_none.
	 */
	public static AlwaysValue of(ConditionExprList ce,Function<Integer, Object> varRefValueProvider) {
		if(ce.getExprList().isEmpty()) {
			return AlwaysValue.always_true;
		}
		// Setting the system property xdb.uncondition to true turns the check off for every
		// non-empty list.
		if(Boolean.getBoolean("xdb.uncondition")) {
			return AlwaysValue.always_none;
		}
		Set<AlwaysValue> retSet=new HashSet<>(16);
		for(SQLExpr conditionExpr:ce.getExprList()) {
			retSet.add(testAlways(conditionExpr,varRefValueProvider));
		}
		if(retSet.size()==1) {
			return retSet.iterator().next();
		}
		return AlwaysValue.always_none;
	}
	
	static AlwaysValue testAlways(SQLExpr conditionExpr,Function<Integer, Object> varRefValueProvider) {
		SQLExprEvalorGenner conditionEval=new SQLExprEvalorGenner(conditionExpr);
		Evalor executor=conditionEval.gen();
		// The cast picks the private SQLBinaryOpExpr overload, so this callback judges a single
		// comparison instead of recursing into this method; a leaf whose parent is an OR is never
		// counted as effective.
		boolean alwaysTrue=executor.eval(new PrimaryExecutor() {
			@Override
			public boolean effective(SQLExpr expr) {
				if(expr instanceof SQLBinaryOpExpr) {
					AlwaysValue ret=testAlways((SQLBinaryOpExpr)expr,varRefValueProvider);
					if(ret==AlwaysValue.always_true) {
						SQLObject parent=expr.getParent();
						if(parent instanceof SQLBinaryOpExpr
								&&((SQLBinaryOpExpr)parent).getOperator()==SQLBinaryOperator.BooleanOr) {
							return false;
						}
						return true;
					}
				}
				return false;
			}
		});
		if(alwaysTrue) {
			return AlwaysValue.always_true;
		}
		// Reached only when the always-true pass fails, so an expression never gets both verdicts.
		boolean alwaysFalse=executor.eval(new PrimaryExecutor() {
			@Override
			public boolean effective(SQLExpr expr) {
				if(expr instanceof SQLBinaryOpExpr) {
					AlwaysValue ret=testAlways((SQLBinaryOpExpr)expr,varRefValueProvider);
					if(ret==AlwaysValue.always_false) {
						SQLObject parent=expr.getParent();
						if(parent instanceof SQLBinaryOpExpr
								&&((SQLBinaryOpExpr)parent).getOperator()==SQLBinaryOperator.BooleanOr) {
							return false;
						}
						return true;
					}
				}
				return false;
			}
			@Override
			public boolean antiNoEffective() {
				return true;
			}
		});
		if(alwaysFalse) {
			return AlwaysValue.always_false;
		}
		return AlwaysValue.always_none;
	}
	
	private static AlwaysValue testAlways(SQLBinaryOpExpr expr,Function<Integer, Object> varRefValueProvider) {
		Object left=getExprValue(expr.getLeft(),varRefValueProvider);
		if(left!=null) {
			Object right=getExprValue(expr.getRight(),varRefValueProvider);
			if(right!=null) {
				SQLBinaryOperator op=expr.getOperator();
				// Values match by equals or by string form, so integer literal 1 and text '1'
				// compare equal. Any operator other than Equality gets the inverted verdict: for 1
				// <> 2 the values differ, giving always_true.
				if(left.equals(right)||String.valueOf(left).equals(String.valueOf(right))) {
					return op==SQLBinaryOperator.Equality?AlwaysValue.always_true:AlwaysValue.always_false;
				}else {
					return op==SQLBinaryOperator.Equality?AlwaysValue.always_false:AlwaysValue.always_true;
				}
			}			
		}
		return AlwaysValue.always_none;
	}
	
	/**
	 * Any other expression, such as a column, yields null and so makes the comparison always_none;
	 * a placeholder whose provider returns null does the same.
	 */
	private static Object getExprValue(SQLExpr expr,Function<Integer, Object> varRefValueProvider) {
		if(expr instanceof SQLVariantRefExpr) {
			return varRefValueProvider.apply(((SQLVariantRefExpr)expr).getIndex());
		}else if(expr instanceof SQLIntegerExpr) {
			return ((SQLIntegerExpr)expr).getNumber();
		}else if(expr instanceof SQLTextLiteralExpr) {
			return ((SQLTextLiteralExpr)expr).getText();
		}
		return null;
	}
}
