/*
 * Groups in-memory rows by the GROUP BY columns and folds each group into one row, using the
 * aggregate named in each other select item. The constructor resolves group-by fields to
 * zero-based column positions and JDBC column types to classes. agg buckets rows by a hash of
 * their key values, then builds the per-column functions in afs before merge reads them. Groups
 * come out in the order of their first row.
 */
package kd.bos.xdb.merge.groupby;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.resultset.memory.Row;

public final class Aggregator {

	private final int cols;
	private final int gbLen;// group by length
	/**
	 * Zero-based row positions of the group-by columns, in GROUP BY order; the set below holds the
	 * same positions for fast membership tests.
	 */
	private final int[] groupByItemIndexies;
	private final Set<Integer> groupByItemIndexiesSet = new HashSet<>(16);
	private final List<SQLSelectItem> selectItems;
	private final Class<?>[] columnCls;

	/**
	 * Filled by createColumnMergeFunction just before merging; entries at group-by positions stay
	 * null because merge never calls them.
	 */
	private AggregateFunction[] afs;

	public Aggregator(GroupByInfo gbi, Map<String, Integer> colIndexMap, ResultSetMetaData metaData)
			throws SQLException {
		// 查询字段数量
		this.cols = colIndexMap.size();

		// 查询字段列表
		this.selectItems = gbi.getSelectItems();

		// gb by 字段列表
		List<GroupByInfo.GroupByItem> groupByItems = gbi.getGroupByItems();
		this.gbLen = groupByItems.size();
		this.groupByItemIndexies = new int[gbLen];

		// 将group by 的字段及对应位置记载在groupByItemIndexies中
		for (int i = 0; i < groupByItemIndexies.length; i++) {
			String groupByName = groupByItems.get(i).getField();
			Integer index = colIndexMap.get(groupByName);
			if (index == null) {
				// When the field is not a result column label, the select items are searched by
				// name instead.
				index = MergeManager.findSelectItemIndexByName(gbi.getSelectItems(), groupByName);
			}
			if (index == null) {
				throw new IllegalArgumentException(
						Resources.get("bos-xdb", "Aggregator_0", "合并分片,group by的表达式必须出现在select中:{0}", groupByName));
			}
			groupByItemIndexies[i] = index;
			groupByItemIndexiesSet.add(index);
		}
		columnCls = new Class<?>[this.cols];
		// JDBC metadata columns are 1-based, hence the i - 1 when storing.
		for (int i = 1; i <= cols; i++) {
			int type = metaData.getColumnType(i);
			columnCls[i - 1] = AggregateTypeClass.getClass(type);
		}
	}

	public List<Row> agg(List<Row> data) {
		// 没有数据直接返回
		if (data.isEmpty()) {
			return new ArrayList<>();
		}

		// 按groupby进行分组
		List<List<Row>> gbRowList = new LinkedList<List<Row>>();
		// With no GROUP BY the whole input is one group, so the result is a single row, e.g.
		// per-shard counts folded into one total.
		if (gbLen == 0) {
			gbRowList.add(data);
		} else {
			// 创建hash表，用于避免对比所有已分组的数据
			Map<Integer, List<Object[]>> gbhashMap = new HashMap<>(16);
			// 分组所有行数据
			Map<Object[], List<Row>> gbMap = new HashMap<>(16);

			// 将所有行数据分组
			for (Row row : data) {
				// 按groubBy列求出行分组的唯一标志
				Object[] groupByKeys = new Object[gbLen];
				for (int i = 0; i < gbLen; i++) {
					groupByKeys[i] = row.get(groupByItemIndexies[i]);
				}
				// 根据分组唯一标志求hash
				int h = Arrays.toString(groupByKeys).hashCode();
				// 从hash表中取得组分唯一列表
				List<Object[]> sameHashCodeKeys = gbhashMap.get(h);
				// 如果分组唯一列表为空，创建分组唯一列表，创建行分组，将唯一分组信息和行分组信息放到hashMap中，将行分组添加到list中
				if (sameHashCodeKeys == null) {
					// 分组唯一列表
					sameHashCodeKeys = new ArrayList<Object[]>(1);
					sameHashCodeKeys.add(groupByKeys);
					gbhashMap.put(h, sameHashCodeKeys);
					// 当前行分组
					List<Row> gbRows = new ArrayList<>(16);
					gbRows.add(row);
					// Arrays use identity hashCode and equals, so gbMap can only be read with the
					// exact array stored in sameHashCodeKeys, which is why the lookup below uses
					// existKeys.
					gbMap.put(groupByKeys, gbRows);
					gbRowList.add(gbRows);
					continue;
				}
				// 如果分组唯一列表不为空，遍历分组唯一列表查找当前行所属的分组
				boolean found = false;
				for (Object[] existKeys : sameHashCodeKeys) {
					// 找到所属分组，将当前行数据加入到分组中。
					if (equals(existKeys, groupByKeys)) {
						List<Row> gbRows = gbMap.get(existKeys);
						gbRows.add(row);
						found = true;
						break;
					}
				}
				// 如果没有找到当前行所属分组(hash冲突了),创建新分组
				if (!found) {
					sameHashCodeKeys.add(groupByKeys);
					List<Row> gbRows = new ArrayList<>(16);
					gbRows.add(row);
					gbMap.put(groupByKeys, gbRows);
					gbRowList.add(gbRows);
				}
			}
			// 每行各自成组时无需合并
			if (data.size() == gbRowList.size()) {
				return data;
			}
			// 释放内存
			gbhashMap = null;
			gbMap = null;
		}

		// 为每个列创建合并函数
		createColumnMergeFunction();

		// 执行行分组的合并
		List<Row> ret = new LinkedList<Row>();
		for (List<Row> gbRow : gbRowList) {
			ret.add(merge(gbRow));
		}

		return ret;
	}

	private boolean equals(Object[] a1, Object[] a2) {
		for (int i = 0; i < gbLen; i++) {
			// Objects.equals puts rows with null keys in the same group.
			if (!Objects.equals(a1[i], a2[i])) {
				return false;
			}
		}
		return true;
	}

	private void createColumnMergeFunction() {
		afs = new AggregateFunction[cols];
		for (int i = 0; i < cols; i++) {
			if (!groupByItemIndexiesSet.contains(i)) {
				// Select items are indexed by result column position, so they must line up
				// one-to-one with the row columns.
				SQLExpr expr = selectItems.get(i).getExpr();
				if (!(expr instanceof SQLAggregateExpr)) {
					throw new IllegalArgumentException(
							Resources.get("bos-xdb", "Aggregator_1", "表达式务必为聚合函数:{0}", expr));
				}
				SQLAggregateExpr aggExpr = (SQLAggregateExpr) expr;
				afs[i] = AggregateFunctionFactory.getAggregateFunction(aggExpr.getMethodName());
			}
		}
	}

	/**
	 * The first row seeds the result, including its group-by values; each later row is folded into
	 * the other columns left to right, e.g. SUM over 2, null, 3 gives 2, then 2, then 5.
	 */
	private Row merge(List<Row> rows) {
		Row ret = new Row(cols);
		Row row = rows.get(0);
		for (int j = 0; j < cols; j++) {
			ret.set(j, row.get(j));
		}
		int n = rows.size();
		for (int i = 1; i < n; i++) {
			row = rows.get(i);
			for (int j = 0; j < cols; j++) {
				if (!groupByItemIndexiesSet.contains(j)) {
					ret.set(j, afs[j].agg(ret.get(j), row.get(j), columnCls[j]));
				}
			}
		}
		ret.finishSet();
		return ret;
	}
}
