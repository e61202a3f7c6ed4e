/*
 * Base for binary comparisons: subclasses choose the expected input types, while the result is
 * boolean whatever the operand types.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class BinaryComparison extends BinaryOperator {

    public BinaryComparison(Optional<NodeLocation> location, Expr left, Expr right, DataType leftInputType, DataType rightInputType) {
        super(location, left, right, leftInputType, rightInputType);
    }

    @Override
    public DataType createDataType() {
        return DataType.BooleanType;
    }
    
}
