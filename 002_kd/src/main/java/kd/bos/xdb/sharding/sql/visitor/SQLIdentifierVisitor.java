/*
 * Collects each plain identifier expression met while walking a MySQL tree, in visiting order. The
 * getter returns the live list, so it keeps growing if the visitor is reused.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public class SQLIdentifierVisitor extends MySqlASTVisitorAdapter {

	private List<SQLIdentifierExpr> identifierExprList = new ArrayList<SQLIdentifierExpr>();

	public List<SQLIdentifierExpr> getIdentifierExprList() {
		return identifierExprList;
	}

	@Override
	public boolean visit(SQLIdentifierExpr x) {
		identifierExprList.add(x);
		return true;
	}
}
