/*
 * Wraps a JDBC ResultSet as a comparable cursor. next() moves the result set and reloads
 * orderValues from the new current row, or empties them when rows run out, so that
 * OrderByComparable.compareTo can rank this cursor against others. getResultSet gives callers the
 * positioned result set, so they can read the rest of the row.
 */
package kd.bos.xdb.mergeengine.orderby.comparable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.merge.feature.OrderByInfo;

/**
 * ResultSet比较器
 */
public class ResultSetComparable extends OrderByComparable{

    private ResultSet resultSet;

    public ResultSetComparable(ResultSet resultSet,OrderByInfo orderByInfo){
        this.resultSet = resultSet;
        this.orderByInfo = orderByInfo;
    }


    public boolean next() throws SQLException{
        boolean result = resultSet.next();
        orderValues = result ? getOrderValues() : Collections.emptyList();
        return result;
    }

    public ResultSet getResultSet(){
        return resultSet;
    }


    private List<Comparable<?>> getOrderValues() throws SQLException {
        // Without order-by info the list is empty, which compareTo treats as equal to another
        // empty list.
        if (orderByInfo == null){
            return Collections.emptyList();
        }
        List<OrderByInfo.OrderByItem> items = orderByInfo.getOrderByItems();
        List<Comparable<?>> result = new ArrayList<Comparable<?>>(items.size());
        for(OrderByInfo.OrderByItem item : items){
            Integer index = item.getIndex();
            // A null or zero index means the order-by expression is not among the select columns,
            // and the exception message names its field.
            if (index != null && index != 0){
                // Unlike the Row-based cursors, the one-based index goes straight to getObject,
                // because JDBC columns also start at 1.
                Object value = resultSet.getObject(index);
                result.add((Comparable<?>)value);
            }else {
                throw new IllegalArgumentException(BosRes.get("bos-xdb", "OrderByComparator_0", "合并分片,order by的表达式必须出现在select中:{0}", new Object[]{item.getField()}));
            }
        }
        return result;
    }
}
