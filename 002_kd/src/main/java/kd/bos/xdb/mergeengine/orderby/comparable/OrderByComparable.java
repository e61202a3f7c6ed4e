/*
 * Base for cursors ranked by a list of order-by values. Subclasses fill orderValues from their
 * current row. compareTo then compares two cursors position by position, taking the item list and
 * each item's direction from this side's order-by info.
 */
package kd.bos.xdb.mergeengine.orderby.comparable;

import java.util.List;

import kd.bos.algo.util.AlgoUtil;
import kd.bos.xdb.merge.feature.OrderByInfo;

/**
 * order by比较器
 */
public abstract class OrderByComparable implements Comparable<OrderByComparable>{
    protected OrderByInfo orderByInfo;
    protected List<Comparable<?>> orderValues;

    @Override
    public int compareTo(OrderByComparable otherValue){
        // Two null lists, or two empty lists as subclasses set when their rows run out, compare
        // equal.
        if (orderValues == null && otherValue.orderValues == null){
            return 0;
        }else if (orderValues != null && otherValue.orderValues != null
                && orderValues.isEmpty() && otherValue.orderValues.isEmpty()){
            return 0;
        }
        int ret = 0;
        // A null list sorts before any non-null list, including an empty one.
        if(orderValues == null){
            ret = -1;
        }else if (otherValue.orderValues == null){
            ret = 1;
        }else{
            // The loop length comes from this side's order-by info, so both lists need at least
            // that many entries. The first unequal position decides the result: ascending items
            // return the AlgoUtil result as is, and descending items negate it, so 1 becomes -1.
            for(int i = 0; i < orderByInfo.getOrderByItems().size(); i++){
                Comparable<?> c1 = orderValues.get(i);
                Comparable<?> c2 = otherValue.orderValues.get(i);
                ret = AlgoUtil.compareValue(c1, c2);
                if (ret != 0){
                    // 降序时取反
                    return orderByInfo.getOrderByItems().get(i).isAsc() ? ret:0-ret;
                }
            }
        }
        // All positions equal leaves ret at 0.
        return ret;
    }

}
