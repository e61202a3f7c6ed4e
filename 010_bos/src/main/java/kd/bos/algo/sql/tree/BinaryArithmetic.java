/*
 * Base for numeric binary operators: both inputs are expected numeric, and the result type is
 * derived from the two operand types.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.UnknownType;

public abstract class BinaryArithmetic extends BinaryOperator {

    public BinaryArithmetic(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, NumericType.instance, NumericType.instance);
    }

    @Override
    protected DataType createDataType() {
        DataType t1 = children[0].getDataType();
        DataType t2 = children[1].getDataType();
        // Null, Any and Unknown types carry no numeric information, so the other operand decides;
        // null plus a decimal column yields the decimal type. If both are such types, t2 is
        // returned.
        boolean t1IsNull = t1 instanceof NullType || t1 instanceof AnyType || t1 instanceof UnknownType;
        boolean t2IsNull = t2 instanceof NullType || t2 instanceof AnyType || t2 instanceof UnknownType;
        if ( t1IsNull )
            return t2;
        if ( t2IsNull )
            return t1;

        // Both types are numeric by this point; a non-numeric type here would throw
        // ClassCastException.
        return NumericType.computeCompatibleDown((NumericType)t1, (NumericType)t2);
    }

}
