/*
 * Turns a parsed SQL condition into an Evalor tree through a recursive walk from gen: BooleanAnd
 * and BooleanOr expressions become BinaryEvalor nodes over recursively built operands, and every
 * other expression, IN lists and comparisons included, becomes an SQLExprEvalor leaf.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;

public class SQLExprEvalorGenner {
	private SQLExpr expr;
	public SQLExprEvalorGenner(SQLExpr expr) {
		this.expr = expr;
	}
	
	public Evalor gen() {
		return doGen(expr);
	}
	
	private Evalor doGen(SQLExpr expr) {
         // The cast picks the SQLBinaryOpExpr overload; without it the call would resolve to this
         // same method and recurse endlessly.
         if(expr instanceof SQLBinaryOpExpr) {
        	 return doGen((SQLBinaryOpExpr)expr);
         } else if(expr instanceof SQLInListExpr) { //TODO:待改进，待处理
             return new SQLExprEvalor(expr);
         } else {
        	 return new SQLExprEvalor(expr);
         }
	}
	
	private Evalor doGen(SQLBinaryOpExpr expr) {
		// Example: a=1 AND (b=2 OR c=3) becomes BinaryEvalor(leaf a=1, AND, BinaryEvalor(leaf b=2,
		// OR, leaf c=3)).
		if(expr.getOperator() == SQLBinaryOperator.BooleanAnd) {
			Evalor left = doGen(expr.getLeft());
			Evalor right = doGen(expr.getRight());
			return new BinaryEvalor(left, true, right);
		} else if(expr.getOperator() == SQLBinaryOperator.BooleanOr) {
			Evalor left = doGen(expr.getLeft());
			Evalor right = doGen(expr.getRight());
			return new BinaryEvalor(left, false, right);
		} else { //其他二元运算符，如比较运算符 =, <>, <=, >=, <, >
			return new SQLExprEvalor(expr);
		}
	}
}
