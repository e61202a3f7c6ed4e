/*
 * Gathers each MySQL primary-key definition met during traversal, in visiting order, into a list
 * the caller reads after accepting the visitor on a statement.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.dialect.mysql.ast.MySqlPrimaryKey;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public class MySqlPrimaryKeyVisitor extends MySqlASTVisitorAdapter {

	private List<MySqlPrimaryKey> list = new ArrayList<>();

	public List<MySqlPrimaryKey> getList() {
		return list;
	}

	public boolean visit(MySqlPrimaryKey x) {
		list.add(x);
		return true;
	}
}
