/*
 * Forces the BigDecimal, any and numeric data type classes to be loaded and initialized when init
 * is called.
 */
package kd.bos.algo.util;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.NumericType;

public class AlgoSystemInit {

    public static synchronized void init() {
        //显式引用这几个类，确保它们被加载
        DataType type = DataType.BigDecimalType;
        type = AnyType.instance;
        type = NumericType.instance;
        // Passing the value on gives the assignments a use.
        discard(type.toString());
    }

    /**
     * Empty body; the argument is ignored.
     */
    private static void discard( final String s) {
    }
}
