/*
 * Holds the GROUP BY columns of a parsed SELECT together with the select items they refer to. Each
 * GROUP BY expression becomes a GroupByItem keyed by its lowercased text. flushGroupByItemIndex
 * later resolves that key to a result column position, looking first in the column-name map and
 * then in the expression-name map.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 * Select中group by对应的merge步骤
 *
 */
public class GroupByInfo {
	public static class GroupByItem {
		private String field;
		private SQLExpr expr;
		/**
		 * Column position in the merged result; it stays 0 until flushGroupByItemIndex finds a
		 * match.
		 */
		private int index;

		public GroupByItem(SQLExpr expr) {
			// Only plain identifiers, qualified names such as t.a, and function calls are
			// accepted; any other expression fails as soon as the clause is read.
			if (expr instanceof SQLIdentifierExpr) {
				this.field = expr.toString().toLowerCase();
			} else if (expr instanceof SQLPropertyExpr) {
				this.field = expr.toString().toLowerCase();
			} else if (expr instanceof SQLMethodInvokeExpr) {
				this.field = expr.toString().toLowerCase();
			} else {
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "GroupByInfo_0", "group by不支持表达式:{0}", new Object[]{expr}));
			}
			this.expr = expr;
		}

		public String getField() {
			return field;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
		@Override
		public String toString() {
			return expr.toString();
		}
	}

	private List<GroupByItem> items = new ArrayList<>();
	private List<SQLSelectItem> selectItems;

	public GroupByInfo(final List<SQLSelectItem> selectItems) {
		this(null, selectItems);
	}

	public GroupByInfo(final SQLSelectGroupByClause sggc, final List<SQLSelectItem> selectItems) {
		if (sggc != null) {
			for (SQLExpr expr : sggc.getItems()) {
				items.add(new GroupByItem(expr));
			}
		}
		// Items are fixed once the clause is read, and a null clause leaves an empty list.
		this.items = Collections.unmodifiableList(this.items);
		// The select list is wrapped as a read-only view, so items the caller adds later still
		// show through.
		this.selectItems = Collections.unmodifiableList(selectItems);
	}

	public void flushGroupByItemIndex(Map<String, Integer> colIndexMap,
			Map<String, Integer> colExprNameIndexMap) {
		for (final GroupByItem item : items) {
			String field = item.getField();
			Integer index = colIndexMap.get(field.toLowerCase());
			if (index == null) {
				index = colExprNameIndexMap.get(field.toLowerCase());
			}
			// A field found in neither map keeps its previous index, which is 0 by default.
			if (index != null) {
				item.setIndex(index);
			}
		}
		this.items = Collections.unmodifiableList(items);

	}

	public List<GroupByItem> getGroupByItems() {
		return items;
	}
	
	public List<SQLSelectItem> getSelectItems(){
		return selectItems;
	}

}
