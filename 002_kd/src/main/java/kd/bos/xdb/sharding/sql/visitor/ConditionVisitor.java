/*
 * Walks a parsed SQL tree and pairs each '?' placeholder's enclosing condition with the
 * placeholder's ordinal position, so conditions can be matched to bound parameters. Both visit
 * methods share one running position counter. An IN list takes one position for itself, and its
 * '?' children add nothing. A '?' whose parent is not an expression still uses up a position and
 * is counted as invalid.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.ConditionInfo;

/**
 * 参数顺序
 */
public final class ConditionVisitor extends SQLASTVisitorAdapter {

	/**
	 * Conditions in visiting order, each tagged with the position it took.
	 */
	private List<ConditionInfo> cis;
	/**
	 * Next position to hand out; setPosIndex lets a caller start numbering from an offset.
	 */
	private int posIndex;
	private int invalidIndex;
	
	public ConditionVisitor() {
		cis = new ArrayList<>();
		posIndex =0;
		invalidIndex = 0;
	}
	
	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if("?".equals(x.getName()))
		{
			SQLObject p = x.getParent();
			// For "x IN (?, ?, ?)", one entry is made by visit(SQLInListExpr) at one position, not
			// three.
			if(p instanceof SQLInListExpr)
			{
				//visitor inlist的时候会继续访问子内容，所以这里只需要处理条件就可以了
			}
			else {
				if(p instanceof SQLExpr)
				{
					cis.add(new ConditionInfo((SQLExpr) p, posIndex++));
				}else{
					// The position is still used up so that later placeholders keep their ordinal.
					posIndex++;
					invalidIndex++;
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean visit(SQLInListExpr x) {
		// Every IN list takes a position, whether or not its items are placeholders.
		cis.add(new ConditionInfo(x, posIndex++));
		return true;
	}

	public List<ConditionInfo> getConditionInfos(){
		return cis;
	}
	
	/**
	 * 
	 * @return 无效条件数量，即父节点不是表达式的参数
	 */
	public int getInvalidIndex() {
		return invalidIndex;
	}

	public int getPosIndex() {
		return posIndex;
	}

	public void setPosIndex(int posIndex) {
		this.posIndex = posIndex;
	}

}
