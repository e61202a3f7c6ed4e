/*
 * Wraps a Store as a comparable cursor. The store's row iterator is taken once in the constructor.
 * Each next() advances it, keeps the row for getCurRow, and rebuilds orderValues for
 * OrderByComparable.compareTo. After the last row, orderValues is an empty list while curRow still
 * holds the final row.
 */
package kd.bos.xdb.mergeengine.orderby.comparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.store.Store;
import kd.bos.bundle.BosRes;
import kd.bos.xdb.merge.feature.OrderByInfo;

/**
 * store比较器
 */
public class StoreComparable extends OrderByComparable {
    private Store store;
    private Iterator<Row> storeIter;
    private Row curRow;

    public StoreComparable(Store store,OrderByInfo orderByInfo){
        this.store = store;
        // The iterator is created only here, so each instance walks the store once and cannot
        // restart.
        this.storeIter = this.store.getRowIterator();
        this.orderByInfo = orderByInfo;
    }

    public boolean next(){
        // When no row is left, curRow is not cleared; only orderValues is reset.
        boolean hasNest = storeIter.hasNext();
        if (hasNest){
            curRow = storeIter.next();
        }
        orderValues = hasNest ? getOrderValues() : Collections.emptyList();
        return hasNest;
    }

    public Row getCurRow(){
        return curRow;
    }

    private List<Comparable<?>> getOrderValues() {
        // Without order-by info the list is empty, which compareTo treats as equal to another
        // empty list.
        if (orderByInfo == null){
            return Collections.emptyList();
        }
        List<OrderByInfo.OrderByItem> items = orderByInfo.getOrderByItems();
        List<Comparable<?>> result = new ArrayList<Comparable<?>>(items.size());
        for(OrderByInfo.OrderByItem item : items){
            Integer index = item.getIndex();
            // Order-by indexes are one-based and Row.get is zero-based, so index 1 reads position
            // 0. A null or zero index means the item has no select column, and the exception names
            // its field.
            if (index != null && index != 0){
                Object value = curRow.get(index -1);
                result.add((Comparable<?>)value);
            }else {
                throw new IllegalArgumentException(BosRes.get("bos-xdb", "OrderByComparator_0", "合并分片,order by的表达式必须出现在select中:{0}", new Object[]{item.getField()}));
            }
        }
        return result;
    }
}
