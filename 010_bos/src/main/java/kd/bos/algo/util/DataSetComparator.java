/*
 * Checks that two DataSets hold the same data and throws on the first difference. Both must have
 * the same number of fields with equal field metadata in the same positions. Then rows are read in
 * step from both sets and every column is compared with AlgoUtil.compareValue, so Integer 1 and
 * Long 1 count as equal. Extra rows in either set raise AlgoException.
 */
package kd.bos.algo.util;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class DataSetComparator {

    public static void compare(DataSet ds1, DataSet ds2, boolean orderFirst) {
        RowMeta rowMeta1 = ds1.getRowMeta();
        RowMeta rowMeta2 = ds2.getRowMeta();
        // Preconditions.checkArgument throws IllegalArgumentException on a mismatch.
        Preconditions.checkArgument(rowMeta1.getFieldCount() == rowMeta2.getFieldCount());
        final int length = rowMeta1.getFieldCount();
        for (int i = 0; i < rowMeta1.getFieldCount(); i++) {
            Preconditions.checkArgument(rowMeta1.getField(i).equals(rowMeta2.getField(i)));
        }

        // With orderFirst both sets are sorted on every field in column order, so rows may arrive
        // in any order; without it rows are compared by position.
        if (orderFirst) {
            String[] orderFields = new String[rowMeta1.getFieldCount()];
            for (int i = 0; i < orderFields.length; i++) {
                orderFields[i] = rowMeta1.getFieldAlias(i);
            }
            ds1 = ds1.orderBy(orderFields);
            ds2 = ds2.orderBy(orderFields);
        }
        // Reading rows advances both datasets, so neither can be iterated again afterwards.
        while (ds1.hasNext()) {
            if (!ds2.hasNext()) {
                throw new AlgoException("ds1 has more rows than ds2.");
            }
            Row row1 = ds1.next();
            Row row2 = ds2.next();
            for (int i = 0; i < length; i++) {
                // The message string is built for every column checked, even when the values are
                // equal; both rows must be AbstractRow instances for the cast.
                Preconditions.checkArgument(AlgoUtil.compareValue(row1.get(i), row2.get(i)) == 0, "Row data not equals, row1: " + Arrays.toString(((AbstractRow) row1).values()) + ",row2: "
                        + Arrays.toString(((AbstractRow) row2).values()));
            }
        }
        if (ds2.hasNext())
            throw new AlgoException("ds2 has more rows than ds1.");

    }

}
