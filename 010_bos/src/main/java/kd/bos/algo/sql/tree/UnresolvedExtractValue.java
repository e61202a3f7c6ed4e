/*
 * Parser node for a dotted extraction written as child.extraction, where both parts accept any
 * type. It only renders SQL; the result type is null and compiling throws, so it has to be
 * replaced before compilation.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class UnresolvedExtractValue extends Expr {
    public UnresolvedExtractValue(Optional<NodeLocation> location, Expr child, Expr extraction) {
        super(location, new Expr[]{child, extraction},
                new DataType[]{AnyType.instance, AnyType.instance});
    }



    @Override
    public String sql() {
        // The two children are joined with a single dot, for example a and b give a.b.
        return children[0].sql() + "." + children[1].sql();
    }

    @Override
    public DataType createDataType() {
        return null;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        // Compilation always fails here.
        throw new AlgoException("Not supported !");
    }
}
