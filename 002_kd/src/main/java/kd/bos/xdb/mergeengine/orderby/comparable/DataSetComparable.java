/*
 * Wraps a DataSet as a cursor that is ranked against other cursors by its current row's order-by
 * values. Each next() advances the data set, keeps the row, and recomputes orderValues, which the
 * compareTo inherited from OrderByComparable reads. Once the data set is exhausted, orderValues
 * becomes an empty list.
 */
package kd.bos.xdb.mergeengine.orderby.comparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.xdb.merge.feature.OrderByInfo;

/**
 * DataSet比较器
 */
public class DataSetComparable extends OrderByComparable{
    private DataSet dataSet;
    private Row curRow;

    public DataSetComparable(DataSet dataSet,OrderByInfo orderByInfo){
        this.dataSet = dataSet;
        this.orderByInfo = orderByInfo;
    }

    public boolean next(){
        // When no row is left, curRow keeps the previous row and only orderValues is cleared.
        boolean hasNest = dataSet.hasNext();
        if (hasNest){
            curRow = dataSet.next();
        }
        orderValues = hasNest ? getOrderValues() : Collections.emptyList();
        return hasNest;
    }

    public Row getCurRow(){
        return curRow;
    }

    private List<Comparable<?>> getOrderValues() {
        // Without order-by info the list is empty, and compareTo treats two empty lists as equal.
        if (orderByInfo == null){
            return Collections.emptyList();
        }
        List<OrderByInfo.OrderByItem> items = orderByInfo.getOrderByItems();
        List<Comparable<?>> result = new ArrayList<Comparable<?>>(items.size());
        for(OrderByInfo.OrderByItem item : items){
            Integer index = item.getIndex();
            // Order-by indexes are one-based and Row is zero-based, so index 2 reads row position
            // 1. A null or zero index means the expression is not among the select columns, and
            // the exception names its field.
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
