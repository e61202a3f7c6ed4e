/*
 * Resolves function names for the SQL tree to definitions. Explicitly registered FuncDefs are
 * checked first. After them, a fixed whitelist of formula functions, each mapped to its result
 * type, is wrapped in a FormulaFuncDef that builds FormulaExpr nodes. Names are matched without
 * regard to case by lowercasing them.
 */
package kd.bos.algo.sql.tree.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.tree.Expr;

public class FormulaFuncFactory implements FuncFactory {

    /**
     * The whitelist keys are lowercase so that they match lowerName in lookupFunc.
     */
    private static final Map<String, DataType> allowFunc = new HashMap<>();
    private static final Map<String, FuncDef> defs = new HashMap<>();
    static {
        allowFunc.put("year", DataType.IntegerType);
        allowFunc.put("month", DataType.IntegerType);
        allowFunc.put("day", DataType.IntegerType);
        allowFunc.put("len", DataType.IntegerType);

        allowFunc.put("now", DataType.DateType);
        allowFunc.put("date", DataType.DateType);
        allowFunc.put("to_date", DataType.DateType);
        allowFunc.put("dateadd", DataType.DateType);
        allowFunc.put("datedif", DataType.IntegerType);

        allowFunc.put("substr", DataType.StringType);
        allowFunc.put("left", DataType.StringType);
        allowFunc.put("right", DataType.StringType);
        allowFunc.put("replace", DataType.StringType);
        allowFunc.put("to_char", DataType.StringType);

        registerDef(new PreRowValueFuncDef());
    }

    public static void registerDef(FuncDef def) {
        // Keys are lowercased, and registering another def with the same name replaces the earlier
        // one.
        defs.put(def.getName().toLowerCase(), def);
    }

    @Override
    public FuncDef lookupFunc(String name, Expr[] children) {
        String lowerName = name.toLowerCase();
        FuncDef def = defs.get(lowerName);
        // A registered def shadows a whitelist entry of the same name.
        if (def != null) return def;
        if (!allowFunc.containsKey(lowerName)) return null;
        // Keeps the caller's spelling, so "YEAR" resolves to a FormulaFuncDef named "YEAR" with
        // IntegerType.
        return new FormulaFuncDef(name,allowFunc.get(lowerName));
    }

    private static class FormulaFuncDef implements FuncDef {
        private String name;
        private DataType resultType;

        public FormulaFuncDef(String name, DataType resultType) {
            this.name = name;
            this.resultType = resultType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Expr createExpr(Expr[] children) {
            if (children == null || children.length == 0) {
                return new FormulaExpr(name,resultType);
            }
            // Each argument is typed AnyType, one entry per child, so no argument types are
            // checked here.
            return new FormulaExpr(name,children,Expr.repeatDataTypes(AnyType.instance,children.length),resultType);
        }
    }
}
