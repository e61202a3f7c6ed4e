/*
 * Flattens a parsed UNION query tree into an ordered list of plain select blocks, each paired with
 * the union operator that joins it to the block before it. The constructor walks the tree once,
 * left side before right, so the list follows the SQL text. The first block always carries a null
 * operator.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;

public class UnoinSelects {
	private SQLUnionQuery unionQuery;
	private List<SelectItem> selects;

	public static class SelectItem {
		private SQLSelectQueryBlock query;
		private SQLUnionOperator op;

		public SelectItem(SQLSelectQueryBlock query, SQLUnionOperator op) {
			this.query = query;
			this.op = op;
		}

		public SQLSelectQueryBlock getQuery() {
			return query;
		}

		public SQLUnionOperator getOP() {
			return op;
		}
	}

	public UnoinSelects(SQLUnionQuery unionQuery) {
		this.unionQuery = unionQuery;
		init();
	}

	private void init() {
		this.selects = new ArrayList<>();
		this.collectSelects(unionQuery, selects, null);
	}

	/**
	 * The left branch inherits the caller's operator and the right branch takes this union's
	 * operator. For example, ((A UNION B) UNION ALL C) gives A with null, B with UNION and C with
	 * UNION ALL.
	 */
	private void collectSelects(SQLSelectQuery select, List<SelectItem> selects, SQLUnionOperator op) {
		if (select instanceof SQLSelectQueryBlock) {
			selects.add(new SelectItem((SQLSelectQueryBlock) select, op));
		} else if (select instanceof SQLUnionQuery) {
			SQLUnionQuery union = (SQLUnionQuery) select;
			collectSelects(union.getLeft(), selects, op);
			collectSelects(union.getRight(), selects, union.getOperator());
		} else {
			// Any other query node type aborts the whole flattening.
			throw new UnsupportedOperationException(BosRes.get("bos-xdb","UnoinSelects_0","SELECT不支持查询类型:{0}", new Object[] { select }));
		}
	}

	public List<SelectItem> getSelects() {
		return selects;
	}
}
