/*
 * Constant leaf node that stores a value with an explicit data type. The typed constructors pick
 * the type from the Java class of the argument, and the String constructor first turns each
 * backslash-quote into a plain quote. sql renders the value as text, and compile wraps the stored
 * value in a ConstantCalc.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

/**
 * 字面量，常量。
 *
 */
public class Literal extends LeafExpr {

    /**
     * The value and its declared type are fixed at construction; dataType drives both sql
     * rendering and getDataType.
     */
    private Object value;
    private DataType dataType;

    public Literal(Optional<NodeLocation> location, Object value, DataType dataType) {
        super(location);
        this.value = value;
        this.dataType = dataType;
    }
    private static String handleQuote(String  value ){
       // The regex matches a backslash followed by a single quote and replaces the pair with a
       // lone quote; for example, it\'s becomes it's. A null string throws here.
       return  value.replaceAll("\\\\\'","'");
    }
    public Literal(Optional<NodeLocation> location, String value) {
        this(location, handleQuote(value), DataType.StringType);
    }

    public Literal(Optional<NodeLocation> location, Integer value) {
        this(location, value, DataType.IntegerType);
    }

    public Literal(Optional<NodeLocation> location, Long value) {
        this(location, value, DataType.LongType);
    }

    public Literal(Optional<NodeLocation> location, Double value) {
        this(location, value, DataType.DoubleType);
    }

    public Literal(Optional<NodeLocation> location, BigDecimal value) {
        this(location, value, DataType.BigDecimalType);
    }

    public Literal(Optional<NodeLocation> location, Float value) {
        // Float is widened to double and typed DoubleType, so no FloatType literal is ever
        // produced here.
        this(location, value.doubleValue(), DataType.DoubleType);
    }

    public Literal(Optional<NodeLocation> location, Boolean value) {
        this(location, value, DataType.BooleanType);
    }

    public Literal(Optional<NodeLocation> location, Date value) {
        this(location, value, DataType.DateType);
    }

    public Literal(Optional<NodeLocation> location, Timestamp value) {
        this(location, value, DataType.TimestampType);
    }

    public Object getValue(){
        return value;
    }

    @Override
    public DataType getDataType(){
        // Returns the stored type directly, the same as createDataType.
        return dataType;
    }

    @Override
    public DataType createDataType() {
        return dataType;
    }

    @Override
    public String sql() {
        // NullType and StringType are compared by reference, which matches their use as shared
        // DataType constants.
        if (DataType.NullType == dataType) {
            return "NULL";
        } else if (DataType.StringType == dataType) {
            // The string is wrapped in single quotes as stored; for example, abc becomes 'abc'.
            return "'" + value + "'";
        } else {
            // Every other type uses the value's toString, so the value must be non-null here.
            return value.toString();
        }
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitLiteral(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // The same stored object is handed to the ConstantCalc.
        return new ConstantCalc(this, value);
    }
}
