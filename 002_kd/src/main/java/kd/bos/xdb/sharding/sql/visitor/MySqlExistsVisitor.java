/*
 * Collects EXISTS expressions from a MySQL syntax tree, keeping only the outermost ones. isTop
 * climbs the parent chain to the root and rejects an EXISTS nested inside another EXISTS or lying
 * anywhere below a left or right outer join. Traversal still descends into children, so nested
 * ones are visited but filtered out.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public class MySqlExistsVisitor extends MySqlASTVisitorAdapter {
	private List<SQLExistsExpr> list = new ArrayList<SQLExistsExpr>();

	public List<SQLExistsExpr> getExistList() {
		return list;
	}

	@Override
	public boolean visit(SQLExistsExpr x) {
		if (isTop(x)) {
			list.add(x);
		}
		return true;
	}

	private boolean isTop(SQLObject x) {
		SQLObject parent = x.getParent();
		if(null!=parent) {
			if (parent instanceof SQLExistsExpr) {
				return false;
			}else if(parent instanceof SQLJoinTableSource) {// 左连接，右连接不处理
				// Join types are compared by name string; inner and other joins are climbed
				// through like any other parent.
				String joinTypeName = ((SQLJoinTableSource)parent).getJoinType().name;
				if(joinTypeName.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)||joinTypeName.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)) {
					return false;
				}
			}
			return isTop(parent);
		}
		return true;
	}

}
