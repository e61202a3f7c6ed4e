/*
 * The constructor resolves, once, a column position and a direction for each order-by item. An
 * item found neither by name nor among the select items stops construction with
 * IllegalArgumentException. compare then walks the items in order and returns the first nonzero
 * result, negated for descending items.
 */
package kd.bos.xdb.merge.orderby;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.AlgoUtil;
import kd.bos.bundle.BosRes;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.resultset.memory.Row;

/**
 * Orders in-memory rows by the order-by items. Each item's column is found by column name first,
 * then by the position of the select item with that name.
 */
public class OrderByComparator implements Comparator<Row> {

	private final OrderByInfo obi;

	private final int[] indexes;

	private final boolean[] asc;

	public OrderByComparator(OrderByInfo obi, Map<String, Integer> colIndexMap) {
		this.obi = obi;
		List<OrderByInfo.OrderByItem> items = obi.getOrderByItems();
		this.indexes = new int[items.size()];
		this.asc = new boolean[items.size()];
		for (int i = 0; i < indexes.length; i++) {
			OrderByInfo.OrderByItem item = items.get(i);
			Integer index = colIndexMap.get(item.getField());
			if (index == null) {
				index = MergeManager.findSelectItemIndexByName(obi.getSelectItems(), item.getField());
			}
			if (index == null) {
				throw new IllegalArgumentException(BosRes.get("bos-xdb", "OrderByComparator_0", "合并分片,order by的表达式必须出现在select中:{0}", new Object[]{item.getField()}));
			}
			indexes[i] = index;
			asc[i] = item.isAsc();
		}
	}

	public OrderByInfo getOrderByInfo() {
		return obi;
	}

	@Override
	public int compare(Row r1, Row r2) {
		for (int i = 0; i < indexes.length; i++) {
			// With items (a asc, b desc), rows (1, 5) and (1, 7) tie on a. On b the comparison is
			// negative, and negating it puts (1, 7) first.
			int ret = AlgoUtil.compareValue(r1.get(indexes[i]), r2.get(indexes[i]));
			if (ret != 0) {
				return asc[i] ? ret : -ret;
			}
		}
		// Returns zero only when every item ties, so a stable sort keeps such rows in input order.
		return 0;
	}

}
