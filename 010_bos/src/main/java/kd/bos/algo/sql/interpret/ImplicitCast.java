/*
 * Coerces any value to Boolean: Boolean inputs pass through, and others go through
 * DataType.convertValue.
 */
package kd.bos.algo.sql.interpret;

import kd.bos.algo.DataType;

public final class ImplicitCast {

    public static Boolean toBoolean(Object o) {
        if (o instanceof Boolean)
            return (Boolean)o;
        return (Boolean) DataType.convertValue(DataType.BooleanType, o);
    }
}
