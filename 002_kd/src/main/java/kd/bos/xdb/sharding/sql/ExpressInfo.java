/*
 * Wraps one parsed SQL expression and, when built, collects the column references inside it by
 * running a PropertyVisitor over it.
 */
package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.PropertyVisitor;

/**
 *
 * SQL表达式信息, 对应SQL中的一个属性表达式
 * 
 *
 */
public class ExpressInfo {
	private SQLExpr	expr;
	private List<PropertyInfo> refPS = new ArrayList<PropertyInfo>();
	
	public ExpressInfo(SQLExpr expr) {
		PropertyVisitor pv = new PropertyVisitor();
		expr.accept(pv);
		// The list is wrapped read-only, so callers of getRefPropertyInfos cannot change it.
		refPS = Collections.unmodifiableList(pv.getPropertyInfos());
		this.expr = expr;
	}

	public List<PropertyInfo> getRefPropertyInfos(){
		return refPS;
	}
	
	public SQLExpr getExpr() {
		return expr;
	}
	
	@Override
	public String toString() {		
		return expr.toString();
	}
}
