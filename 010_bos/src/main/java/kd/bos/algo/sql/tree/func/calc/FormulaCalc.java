/*
 * Evaluates a whitelisted formula function through the formula engine. The constructor turns the
 * call into formula text with placeholder argument names and parses it once. Each execution then
 * evaluates the children for the row, binds their values to those names and runs the parsed
 * expression.
 */
package kd.bos.algo.sql.tree.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.FunDef;

public class FormulaCalc extends Calc {
    private Calc[] children;
    private Expr formulaExpr;
    private String[] argNames;
    private Map<String,Object> params;

    public FormulaCalc(kd.bos.algo.sql.tree.Expr expr, Calc[] children, String funcName, DataType resultType) {
        super(expr);
        this.children = children;
        FunDef ff = FunDef.getFunDef(funcName);
        // Fails at compile time, before any row is read, when the formula engine has no function
        // of that name.
        if (ff == null) throw new AlgoException("Function '%s' not found.", funcName);
        StringBuilder formula = new StringBuilder(funcName).append('(');
        if (children != null) {
            argNames = new String[children.length];
            for (int i = 0; i < children.length; i++) {
                // Example: substr with three children becomes "substr(arg__0,arg__1,arg__2)".
                String name = "arg__" + i;
                argNames[i] = name;
                formula.append(name);
                if (i < children.length - 1) {
                    formula.append(',');
                }
            }
            params = new HashMap<>(children.length);
        }
        formula.append(')');
        formulaExpr = ExprParser.parse(formula.toString());
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // The map is reused, and each row overwrites every placeholder, so no value from
                // the previous row remains.
                params.put(argNames[i],children[i].execute(row1, row2));
            }
            return FormulaEngine.execExcelFormula(formulaExpr, params);
        } else {
            return FormulaEngine.execExcelFormula(formulaExpr);
        }
    }
}
