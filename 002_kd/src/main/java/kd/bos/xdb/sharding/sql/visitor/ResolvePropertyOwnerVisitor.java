/*
 * Rewrites the owner of each qualified name to the alias of the object the parser resolved it to,
 * so column references point at table aliases.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

public class ResolvePropertyOwnerVisitor extends SQLASTVisitorAdapter {

	@Override
	public boolean visit(SQLPropertyExpr expr) {

		String alias = null;

		SQLObject owner = expr.getResolvedOwnerObject();
		// Resolution is read from the tree, so names not resolved beforehand keep the owner they
		// were written with.
		if (owner == null) {
			return true;
		}

		if (owner instanceof SQLTableSource)
			alias = ((SQLTableSource) owner).getAlias();
		if (alias == null) // 无别名时使用解析对象的文本
			alias = expr.getResolvedOwnerObject().toString();

		expr.setOwner(alias);

		return true;
	}

}
