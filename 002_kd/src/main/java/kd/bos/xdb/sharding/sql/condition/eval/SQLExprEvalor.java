/*
 * Leaf of the condition tree: holds one SQL expression, hands its truth to
 * PrimaryExecutor.effective, and prints as that expression's text.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

import com.alibaba.druid.sql.ast.SQLExpr;

public class SQLExprEvalor implements Evalor {
	private SQLExpr expr;
	
	SQLExprEvalor(SQLExpr expr){
		this.expr = expr;
	}
	
	@Override
	public boolean eval(PrimaryExecutor pe) {
		return pe.effective(expr);
	}
	
	public SQLExpr getSQLExpr() {
		return expr;
	}
	
	public String toString(){
		return expr.toString();
	}

}
