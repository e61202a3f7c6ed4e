/*
 * Evaluates a parsed Expr tree against a name-to-value map; the one-argument form passes null, so
 * every parameter in it reads as null.
 */
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;

/**
 * Evaluates parsed Excel-style formulas.
 */
public class FormulaEngine {

    public static Object execExcelFormula(Expr expr) {
        return expr.eval(null);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> params) {
        return expr.eval(params);
    }
}
