/*
 * Holds the ORDER BY items of a parsed SELECT together with the select list they depend on. Each
 * item keeps its expression, its lowercased text and its direction. flushOrderByItemIndex maps
 * that text to a result column position, by column name or by expression name. When ORDER BY
 * columns missing from the select list are added, resetSelectItemsAddOrderBy swaps in the widened
 * list, while originalSelectColumnCount keeps the earlier width.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Select中order by对应的merge步骤
 *
 */
public class OrderByInfo {
	public static class OrderByItem {
		private String field;
		private SQLExpr expr;
		private boolean asc;
		private int index;

		public OrderByItem(final SQLExpr expr, final String field, final boolean asc) {
			this.expr = expr;
			this.field = field.toLowerCase();
			this.asc = asc;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		public String getField() {
			return this.field;
		}

		public boolean isAsc() {
			return asc;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
		
		@Override
		public String toString() {
			// Renders, for example, name desc, using the lowercased field.
			return field+(asc?" asc":" desc");
		}
	}

	private List<OrderByItem> items = new ArrayList<>(16);
	// 与改变selectItem关联，orderByInfo依赖于selectItem
	private List<SQLSelectItem> selectItems;
	private boolean resetSelect = false;
	private int originalSelectColumnCount;// selectItems改变前的列数

	public OrderByInfo(final List<SQLSelectOrderByItem> items,
			final List<SQLSelectItem> selectItems) {
		for (SQLSelectOrderByItem item : items) {
			final String field = item.getExpr().toString();
			// Anything except an explicit DESC, including no keyword at all, sorts ascending.
			final boolean asc = (item.getType() != SQLOrderingSpecification.DESC);
			this.items.add(new OrderByItem(item.getExpr(), field, asc));
		}
		this.items = Collections.unmodifiableList(this.items);
		this.selectItems = Collections.unmodifiableList(selectItems);
		// Counted at construction, so SELECT a, b ... ORDER BY c gives 2 even if c is appended to
		// the list later.
		this.originalSelectColumnCount = selectItems.size();
	}

	public void flushOrderByItemIndex(Map<String, Integer> colIndexMap,
			Map<String, Integer> colExprNameIndexMap) {
		for (final OrderByItem item : items) {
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

	public List<OrderByItem> getOrderByItems() {
		return items;
	}

	public List<SQLSelectItem> getSelectItems() {
		return selectItems;
	}

	// orderby缺失于select中
	public void resetSelectItemsAddOrderBy(final List<SQLSelectItem> selectItems) {
		// Only the list reference is replaced; originalSelectColumnCount still reports the old
		// width.
		this.selectItems = Collections.unmodifiableList(selectItems);
		this.resetSelect = true;
	}

	public boolean isResetSelect() {
		return resetSelect;
	}

	public int getOriginalSelectColumnCount() {
		return this.originalSelectColumnCount;
	}

	@Override
	public String toString(){
		return items.toString();
	}
}
