/*
 * Walks a parsed SELECT with the Druid MySQL visitor and fills a SelectFeature that describes what
 * must be merged across shards: the DISTINCT and UNION flags, select items, GROUP BY, ORDER BY,
 * aggregates and paging. The statement constructor sets the flags from the top query before
 * visiting, so visit(SQLSelectItem) already knows whether a UNION is present. Nested selects raise
 * selectDepth, so only outermost TOP or LIMIT clauses set offset and length. For statements,
 * paging is also rewritten in place so that each shard returns offset+length rows starting at 0.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.KSQLTop;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLSetQuantifier;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLGroupingSetExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 解析select的基本信息：<br>
 * 1. selectItem
 * 2. distinct operator
 * 3. group by, order by
 * 4. aggregate functions
 * 5. top or limit
 *
 */
public class MergeFeatureVisitor extends MySqlASTVisitorAdapter {
	private SelectFeature sf = new SelectFeature();

	/**
	 * First branch of a UNION; only select items beneath it are recorded.
	 */
	private SQLSelectQueryBlock unionFirstQueryBlock;

	// 是否需要重新设定Top和limit中的offset和rowCount
	private boolean resetTop = true;// 默认需要重置Limit和Top子句

	// 当前所在SQLSelect的嵌套层数，只处理最外层的Top和limit; a derived table in FROM counts as
	// the level of its enclosing query, so its paging stays the query's paging.
	private int selectDepth = 0;

	/**
	 * Used for subqueries: the SQL is only read and never rewritten, and no metrics registration
	 * takes place.
	 */
	public MergeFeatureVisitor(final SQLSelect sqlSelect) {
		// 子查询时，Top和limit不需要回写到局部SQL
		this.resetTop = false;
		sqlSelect.accept(this);
	}

	public MergeFeatureVisitor(final SQLSelectStatement stmt) {
		// The same SelectFeature object is registered before it is filled in.
		MetricsCollector.getCurrent().sqlFeature().setSelectFeature(this.sf);
		SQLSelectQuery query = stmt.getSelect().getQuery();

		if (query instanceof SQLSelectQueryBlock) {
			int distionOption = ((SQLSelectQueryBlock) query).getDistionOption();
			if (distionOption == SQLSetQuantifier.DISTINCT) {// 设置了Distinct
				sf.setDistinct();
			}
		} else if (query instanceof SQLUnionQuery) {
			sf.setUnion();// 包含union
			unionFirstQueryBlock = ((SQLUnionQuery) query).getFirstQueryBlock();
		}

		stmt.accept(this);
	}

	public SelectFeature getSelectFeature() {
		return this.sf;
	}

	@Override
	public boolean visit(final SQLSelect x) {
		if (!(x.getParent() instanceof SQLSubqueryTableSource)) {
			selectDepth++;
		}
		return super.visit(x);
	}

	@Override
	public void endVisit(final SQLSelect x) {
		if (!(x.getParent() instanceof SQLSubqueryTableSource)) {
			selectDepth--;
		}
		super.endVisit(x);
	}

	public boolean visit(final SQLLimit x) {
		// A later top-level paging clause overwrites the offset and length set by an earlier one.
		if (selectDepth <= 1) {
			this.parseTopAndResetOffset(x.getRowCount(), x.getOffset());
		}
		return super.visit(x);
	}

	public boolean visit(final KSQLTop x) {
		if (selectDepth <= 1) {
			this.parseTopAndResetOffset(x.getRowCount(), x.getOffset());
		}
		return super.visit(x);
	}

	private void parseTopAndResetOffset(final SQLExpr rowCount, final SQLExpr offset) {
		// Without an offset, paging starts at row 0 and the SQL is left as it is; non-integer text
		// in the row count makes parseInt throw NumberFormatException.
		if (offset == null) {
			sf.setOffset(0);
			sf.setLength(Integer.parseInt(rowCount.toString()));
		} else {
			sf.setOffset(Integer.parseInt(offset.toString()));
			sf.setLength(Integer.parseInt(rowCount.toString()));

			// Example: LIMIT 20, 10 records offset 20 and length 10, then rewrites the shard SQL
			// to LIMIT 0, 30, because any shard may hold rows that land at positions 20 to 29 of
			// the merged order.
			if (this.resetTop) {
				((SQLIntegerExpr) offset).setNumber(0);
				// 把rowcount重新设定为offset+length
				((SQLIntegerExpr) rowCount).setNumber(sf.getOffset() + sf.getLength());
			}
		}
	}

	public boolean visit(final SQLOrderBy x) {
		List<SQLSelectOrderByItem> items = x.getItems();
		// The shared select list is passed in, and OrderByInfo records its size at this moment as
		// the original column count.
		sf.setOrderByInfo(new OrderByInfo(items, sf.getSelectItems()));
		return super.visit(x);
	}

	@Override
	public boolean visit(final SQLSelectGroupByClause x) {
		sf.setGroupByInfo(new GroupByInfo(x, sf.getSelectItems()));
		return super.visit(x);
	}

	@Override
	public boolean visit(final SQLGroupingSetExpr x) {
		// Grouping sets are rejected outright.
		throw new UnsupportedOperationException(BosRes.get("bos-xdb", "MergeFeatureVisitor_0", "请增加对表达式的处理:{0} ", new Object[]{x}));
	}

	@Override
	public boolean visit(final SQLAggregateExpr x) {
		final SQLObject parent = x.getParent();
		// An aggregate must be a whole select item, such as SUM(a) but not SUM(a)+1. AVG is
		// refused because averages from separate shards cannot simply be combined.
		if (!(parent instanceof SQLSelectItem)) {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "MergeFeatureVisitor_1", "聚合列不支持表达式:{0} ", new Object[]{parent}));
		}
		if ("AVG".equals(x.getMethodName().toUpperCase())) {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "MergeFeatureVisitor_2", "分片不支持聚合函数:{0} ", new Object[]{x}));
		}

		if (!sf.hasAggregate()) {
			sf.setHasAggregate();
		}

		return super.visit(x);
	}

	@Override
	public boolean visit(final SQLSelectItem x) {
		if (sf.isUnion()) {
			// For a UNION, an item is kept only if the first branch is among its ancestors; if the
			// walk up the parents reaches the root first, the method returns true without
			// recording the item.
			SQLObject parent = x.getParent();
			// 获取union sql中的所有列，无法获取union中后续sql的列，否则会重复添加，因为union sql会重复处理
			while (parent != unionFirstQueryBlock) {
				parent = parent.getParent();
				if (parent == null) {
					return true;
				}
			}
		}
		this.sf.getSelectItems().add(x);
		return super.visit(x);
	}
}
