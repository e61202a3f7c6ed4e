/*
 * Holds condition expressions in insertion order; getExprList hands back the backing list itself,
 * so callers see and can change its contents.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;

import java.util.ArrayList;
import java.util.List;

public class ConditionExprList {
	
	private List<SQLExpr> conditionExprs=new ArrayList<>();
	
	public void add(SQLExpr conditionExp) {
		conditionExprs.add(conditionExp);
	}
	
	public List<SQLExpr> getExprList(){
		return conditionExprs;
	}
}
