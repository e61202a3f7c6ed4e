/*
 * Identifies one column reference as the table source it resolves to plus its lower-cased column
 * name. With pureProperty true, of accepts only a bare or qualified identifier. Otherwise it
 * accepts any expression in which PropertyVisitor finds exactly one column reference. Every other
 * case throws UnsupportedOperationException.
 */
package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.xdb.sharding.sql.visitor.PropertyVisitor;

/**
 *
 * SQL属性信息类
 * 
 *
 */
public class PropertyInfo {
	private SQLExprTableSource tableSource;
	private String field;
	
	public static PropertyInfo of(SQLExpr expr, boolean pureProperty)  {
		if(pureProperty) {
			if(expr instanceof SQLIdentifierExpr) {
				return new PropertyInfo((SQLIdentifierExpr)expr);
			}else if(expr instanceof SQLPropertyExpr) {
				return new PropertyInfo((SQLPropertyExpr)expr);
			}else {
				throw new UnsupportedOperationException(Resources.get("bos-xdb", "PropertyInfo_0", "属性不能为表达式:{0} ",expr));
			}
		}else {
			PropertyVisitor pv = new PropertyVisitor();
			expr.accept(pv);
			List<PropertyInfo> pis =  pv.getPropertyInfos();
			// Zero or several collected references are both rejected.
			if(pis.size() != 1)
				throw new UnsupportedOperationException(Resources.get("bos-xdb", "PropertyInfo_0", "属性不能为表达式:{0} ",expr));
			PropertyInfo pi = pis.get(0);
			return pi;
		}
	}

	public PropertyInfo(SQLIdentifierExpr expr){
		// The resolved owner is cast to SQLExprTableSource, so an owner of another type throws
		// ClassCastException.
		this((SQLExprTableSource)expr.getResolvedOwnerObject(), expr.toString());
	}
	
	public PropertyInfo(SQLPropertyExpr expr){
		// Only the column name is kept; the qualifier is carried by the resolved table source.
		this((SQLExprTableSource)expr.getResolvedOwnerObject(), expr.getName());
	}
	
	public PropertyInfo(SQLExprTableSource tableSource, String field) {
		super();
		this.tableSource = tableSource;
		this.field = field.toLowerCase();
	}
	
	public SQLExprTableSource getTableSource() {
		return tableSource;
	}
	
	public String getField() {
		return field;
	}
	
	@Override
	public String toString() {		
		return tableSource + "." + field;
	}
	
}
