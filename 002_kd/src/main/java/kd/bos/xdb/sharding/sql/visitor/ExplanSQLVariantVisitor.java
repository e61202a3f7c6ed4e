/*
 * Rewrites the parameter array in place for one statement. expand first walks the statement with
 * this visitor, recording the parent of each '?' in tree order. It then replaces the parameter at
 * the same index with SQLUtil.expandInOrLike applied to that parent expression. Parents that are
 * not expressions leave their parameter unchanged but still advance the index.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;

public final  class ExplanSQLVariantVisitor extends SQLASTVisitorAdapter{

	private Object[] params;
	
	private 	List<SQLObject> tobeExpandList = new ArrayList<>();
	
	public ExplanSQLVariantVisitor(Object[] params)
	{
		this.params = params;
	}
	
	@Override
	public boolean visit(SQLVariantRefExpr x) {
		
		if("?".equals(x.getName()))
		{
			tobeExpandList.add(x.getParent());
		}
		
		return true;
	}
	
	public void expand(SQLStatement stmt){
		stmt.accept(this);
		int pos=0;
		for(SQLObject obj:tobeExpandList)
		{
			if(obj instanceof SQLExpr)
			{
				// List order matches params order, so the third placeholder's parent rewrites
				// params[2].
				params[pos] = SQLUtil.expandInOrLike((SQLExpr)obj, params[pos]);
			}
			pos++;
		}
	}
}
