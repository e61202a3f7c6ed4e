/*
 * Rounds a numeric value half-up to the number of decimal places given by the second child.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;

public final class RoundCalc extends Calc {

    private Calc calc1, calc2;

    public RoundCalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object value = calc1.execute(row1, row2);
        // A null value returns null before the scale argument is evaluated.
        if (value == null) {
            return null;
        }
        Integer right = ExplicitCheck.checkInteger(calc2.execute(row1, row2),
                "round second argument should be Integer, but %s found.", expr);
        // Integer and Long values come back unchanged; the scale is checked above but not applied.
        if (value instanceof Integer || value instanceof Long) {
            return value;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(right.intValue(), BigDecimal.ROUND_HALF_UP);
        } else if (value instanceof Double) {
            // The double goes through BigDecimal.valueOf, which uses its shortest decimal string,
            // so 2.345 rounded to 2 places gives 2.35 as a BigDecimal.
            return BigDecimal.valueOf(((Double) value).doubleValue()).setScale(right.intValue(),
                    BigDecimal.ROUND_HALF_UP);
        } else {
            throw wrapException("Number value required, but found " + value + " of " + value.getClass().getName());
        }
    }

}
