/*
 * Records each plain identifier and each qualified name (owner.name) in the tree as a
 * PropertyInfo, in visiting order.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.PropertyInfo;

/**
 * 访问属性
 */
public class PropertyVisitor extends SQLASTVisitorAdapter {

	private List<PropertyInfo> pis;
	
	public PropertyVisitor() {
		this.pis = new ArrayList<>();
	}
	
	@Override
	public boolean visit(SQLIdentifierExpr x) {
		pis.add(new PropertyInfo(x));
		return true;
	}
	
	/**
	 * Traversal continues into children, so a qualified name such as t.col may also add an entry
	 * for its owner identifier t.
	 */
	@Override
	public boolean visit(SQLPropertyExpr x) {
		pis.add(new PropertyInfo(x));
		return true;
	}

	public List<PropertyInfo> getPropertyInfos(){
		return pis;
	}
}
