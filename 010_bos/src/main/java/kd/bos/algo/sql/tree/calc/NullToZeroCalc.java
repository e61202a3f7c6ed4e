/*
 * Replaces a null child value with a zero of the configured data type and passes non-null values
 * through unchanged.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class NullToZeroCalc extends Calc {
    
    private Calc child;
    private DataType dataType;
    
    public NullToZeroCalc(Expr expr,DataType dataType,Calc child) {
        super(expr);
        this.child = child;
        this.dataType = dataType;
    }


    
    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object value = this.child.execute(row1, row2);
        // Non-null values are returned as they are, even when their class differs from dataType.
        if(value != null) {
            return value;
        }
        
        // The zero is chosen by type ordinal: Double gives 0.0, Integer gives 0, Long gives 0L and
        // BigDecimal gives 0. Any other type throws, but only once a null value actually appears.
        if(dataType.ordinal == DataType.DoubleTypeOrdinal) {
            return 0d;
        }
        else if(dataType.ordinal == DataType.IntegerTypeOrdinal) {
            return 0;
        }
        else if(dataType.ordinal == DataType.LongTypeOrdinal) {
            return 0l;
        }
        else if(dataType.ordinal == DataType.BigDecimalTypeOrdinal) {
            return BigDecimal.valueOf(0l);
        }
        else {
            throw AlgoException.create("NullToZero only support type like Double,Integer,Long,BigDecimal, but found %s value not support yet", dataType.getName());
        }
        
        
    }

}
