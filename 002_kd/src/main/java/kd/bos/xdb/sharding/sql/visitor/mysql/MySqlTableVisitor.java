/*
 * Collects the table sources named in a MySQL statement, in visiting order, for the TableVisitor
 * contract. Ordinary table references are recorded as met. COMMENT ON statements take the target
 * table directly or, for a column comment, a new table source built from the column's owner.
 */
package kd.bos.xdb.sharding.sql.visitor.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

/**
 * 只要表名正确
 *
 */
public class MySqlTableVisitor extends MySqlASTVisitorAdapter implements TableVisitor {

	private List<SQLExprTableSource> list = new ArrayList<>();

	public List<SQLExprTableSource> getTableSources() {
		return list;
	}

	public boolean visit(SQLExprTableSource x) {
		list.add(x);
		return true;
	}

	@Override
	public boolean visit(SQLCommentStatement x) {
		SQLCommentStatement.Type type = x.getType();
		SQLExprTableSource on = x.getOn();
		if(type == SQLCommentStatement.Type.TABLE){
			list.add(on);
		}else{
			// The target is cast to a qualified name such as t.col; its owner t becomes the table
			// source, and a null owner adds nothing.
			SQLPropertyExpr propertyExpr = (SQLPropertyExpr) on.getExpr();
			SQLExpr table = propertyExpr.getOwner();
			if(table != null){
				list.add(new SQLExprTableSource(table));
			}
		}
		// Returning false stops descent into the comment's children, so visit(SQLExprTableSource)
		// does not add the target a second time.
		return false;
	}
}
