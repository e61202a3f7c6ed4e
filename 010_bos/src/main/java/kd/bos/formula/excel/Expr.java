/*
 * Tree of formula nodes built by ExprParser: constants, parameter lookups and function calls, each
 * evaluated recursively against the same parameter map.
 */
package kd.bos.formula.excel;

import java.util.Map;

/**
 * A parsed Excel-style formula node, evaluated against named parameters.
 */
public abstract class Expr {

    public abstract Object eval(Map<String, Object> params);

    /**
     * A constant.
     */
    static final class Const extends Expr {
        /**
         * A String or BigDecimal when built by ExprParser, returned as is on every evaluation.
         */
        private final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Map<String, Object> params) {
            return value;
        }
    }

    /**
     * A named parameter; an unknown name reads as null.
     */
    static final class Var extends Expr {
        private final String name;

        Var(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Map<String, Object> params) {
            // A null map and a missing key both give null, which then makes any call containing
            // this node return null through FunDef.call.
            return params == null ? null : params.get(name);
        }
    }

    /**
     * A function call; arguments are evaluated first.
     */
    static final class Call extends Expr {
        private final FunDef fun;
        private final Expr[] args;

        Call(FunDef fun, Expr[] args) {
            this.fun = fun;
            this.args = args;
        }

        @Override
        public Object eval(Map<String, Object> params) {
            // Arguments are evaluated left to right before the function sees them; for
            // substr(arg__0, 1, 3) the three values are computed first, then substr runs once.
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i].eval(params);
            }
            return fun.call(values);
        }
    }
}
