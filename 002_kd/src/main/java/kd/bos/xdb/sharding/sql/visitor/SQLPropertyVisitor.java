/*
 * Collects each qualified owner.name expression in a MySQL tree, in visiting order. Children are
 * still visited, so a.b.c contributes both a.b.c and its owner a.b.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public  class  SQLPropertyVisitor extends MySqlASTVisitorAdapter {

	private List<SQLPropertyExpr> sqlPropertyExprList = new ArrayList<SQLPropertyExpr>();

	public List<SQLPropertyExpr> getSqlPropertyExprList() {
		return sqlPropertyExprList;
	}

	@Override
	public boolean visit(SQLPropertyExpr x) {
		sqlPropertyExprList.add(x);
		return true;
	}
}
