/*
 * Static guards for values produced while interpreting expressions. Each check returns the value
 * cast to the wanted type and lets null through, except checkNotNull, which rejects null. On a
 * type mismatch, each check throws an AlgoException built by wrapException. The error message is a
 * format string whose placeholder receives the offending value's toString, and the expression's
 * source text is appended when the node has a location.
 */
package kd.bos.algo.sql.interpret;

import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.Expr;

public final class ExplicitCheck {

    /**
     * Here null is the failure, and the message is used verbatim rather than as a format string.
     */
    public static Object checkNotNull(Object o, String errorMessage, Expr ctx) {
        if (o == null)
            throw wrapException(errorMessage, ctx);
        return o;
    }

    public static String checkString(Object o, String errorMessage, Expr ctx) {
        if (o == null)
            return null;
        if (!(o instanceof String)) {
            throw wrapException(String.format(errorMessage, o.toString()), ctx);
        }
        return (String) o;
    }

    public static Number checkNumber(Object o, String errorMessage, Expr ctx) {
        if (o == null)
            return null;
        if (!(o instanceof Number)) {
            throw wrapException(String.format(errorMessage, o.toString()), ctx);
        }
        return (Number) o;
    }

    public static Date checkDate(Object o, String errorMessage, Expr ctx) {
        if (o == null)
            return null;
        if (!(o instanceof Date)) {
            throw wrapException(String.format(errorMessage, o.toString()), ctx);
        }
        return (Date) o;
    }

    public static Boolean checkBoolean(Object o, String errorMessage, Expr ctx) {
        return checkType(o, Boolean.class, errorMessage, ctx);
    }

    /**
     * Generic form behind checkBoolean; isInstance accepts subclasses, so any instance assignable
     * to clazz passes.
     */
    public static <T> T checkType(Object o, Class<T> clazz, String errorMessage, Expr ctx) {
        if (o == null)
            return null;
        if (clazz.isInstance(o))
            return clazz.cast(o);
        throw wrapException(String.format(errorMessage, o.toString()), ctx);
    }

    public static Integer checkInteger(Object o, String errorMessage, Expr ctx) {
        if (o == null)
            return null;
        if (!(o instanceof Integer)) {
            throw wrapException(String.format(errorMessage, o.toString()), ctx);
        }
        return (Integer) o;
    }

    /**
     * Builds the exception rather than throwing it, so callers write "throw wrapException(...)".
     */
    private static AlgoException wrapException(String errorMessage, Expr ctx) {
        if (ctx != null && ctx.getLocation().isPresent()) {
            // Example: message "bad value x" with location text "a+b" becomes "bad value
            // x,expression:a+b". With no context or no location, the message is unchanged.
            errorMessage += ",expression:" + ctx.getLocation().get().getText();
        }
        return new AlgoException(errorMessage);
    }
}
