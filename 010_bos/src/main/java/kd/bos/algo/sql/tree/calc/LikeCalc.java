/*
 * Implements a simplified LIKE in which only a leading and a trailing % act as wildcards; every
 * other character, including % or _ in the middle, is matched literally.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;

public final class LikeCalc extends Calc {

    private Calc calc1, calc2;

    public LikeCalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);

        // A null subject gives false before the pattern is evaluated, while a null pattern throws.
        if (left == null) {
            return Boolean.FALSE;
        }
        left = ExplicitCheck.checkString(left, "Like must be String, but %s found.", expr);
        Object right = calc2.execute(row1, row2);
        right = ExplicitCheck.checkNotNull(right, "Like pattern can't be null.", expr);
        right = ExplicitCheck.checkString(right, "Like pattern must be String, but %s found.", expr);

        // After trimming, '%abc%' means contains, '%abc' means ends with, 'abc%' means starts with
        // and 'abc' means equals.
        String pattern = right.toString().trim();
        boolean leftLike = false, rightLike = false;

        // A pattern of just '%' becomes empty here, so it matches every non-null string through
        // endsWith("").
        if (pattern.startsWith("%")) {
            leftLike = true;
            pattern = pattern.substring(1);
        }

        if (pattern.endsWith("%")) {
            rightLike = true;
            pattern = pattern.substring(0, pattern.length() - 1);
        }

        if (leftLike && rightLike) {
            return left.toString().contains(pattern);
        } else if (leftLike) {
            return left.toString().endsWith(pattern);
        } else if (rightLike) {
            return left.toString().startsWith(pattern);
        } else {
            return left.equals(pattern);
        }
    }

}
