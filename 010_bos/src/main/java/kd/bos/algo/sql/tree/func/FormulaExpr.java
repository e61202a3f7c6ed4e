/*
 * Represents a call to a formula function by name, with a result type fixed by its creator rather
 * than derived from its children; compiling it yields a FormulaCalc that holds the compiled
 * children, the name and the type.
 */
package kd.bos.algo.sql.tree.func;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.func.calc.FormulaCalc;

public class FormulaExpr extends Expr {
    private String name;
    private DataType resultType;

    public FormulaExpr(String name, DataType resultType) {
        // Used for calls with no arguments, so both the children and their types are null.
        super(Optional.empty(), (Expr[]) null, (DataType[]) null);
        this.name = name;
        this.resultType = resultType;
    }

    public FormulaExpr(String name, Expr[] children, DataType[] dataTypes, DataType resultType) {
        super(Optional.empty(), children, dataTypes);
        this.name = name;
        this.resultType = resultType;
    }

    public String getName() {
        return name;
    }

    @Override
    public DataType createDataType() {
        return resultType;
    }

    @Override
    public String sql() {
        // Renders as the name followed by the children's SQL in parentheses, as joined by
        // joinChildrenSql.
        return name + '(' + joinChildrenSql(getChildren().toArray(new Expr[0])) + ')';
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Returns null without calling the visitor.
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new FormulaCalc(this, compileChildren(context), this.name, this.resultType);
    }
}
