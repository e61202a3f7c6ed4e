/*
 * Collects join table sources from a MySQL tree, dropping any join that sits below a left or right
 * outer join at any level up to the root. A join nested under an inner join is still kept. When an
 * inner join is the left child of a LEFT JOIN, only the LEFT JOIN is listed.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public class MySqlJoinTableVisitor extends MySqlASTVisitorAdapter{
	private List<SQLJoinTableSource> list = new ArrayList<SQLJoinTableSource>();

	public List<SQLJoinTableSource> getJoinTableSources() {
		return list;
	}
	@Override
	public boolean visit(SQLJoinTableSource x) {
		if (isTop(x)) {
			list.add(x);
		}
		return true;
	}
	private boolean isTop(SQLObject x) {
		SQLObject parent = x.getParent();
		if(null!=parent) {
			if(parent instanceof SQLJoinTableSource) {// 左连接，右连接不处理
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
