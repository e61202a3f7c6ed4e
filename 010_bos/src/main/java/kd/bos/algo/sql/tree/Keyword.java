/*
 * Leaf node for a bare date-part word such as YEAR or D. The static factory recognises only a
 * fixed set of words. The node has no source location and an unknown data type, and it compiles to
 * a constant holding the word itself.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class Keyword extends LeafExpr {

    private static HashSet<String> keywords = new HashSet<>();
    private String name;

    static {
        // The set holds upper-case words only, which is why of upper-cases its argument before the
        // lookup.
        keywords.addAll(Arrays.asList("YEAR", "MONTH", "DAY", "MINUTE", "HOUR",
            "SECOND", "Y", "M", "D"));
    }

    public static Keyword of(String name) {
        // The match ignores case but the node keeps the original spelling; for example, of("year")
        // yields a Keyword whose sql is "year". Any other word returns null, and a null name
        // throws.
        if (keywords.contains(name.toUpperCase())) {
            return new Keyword(name);
        }
        return null;
    }

    /**
     * The public constructor skips the keyword check, so any string can become a Keyword this way.
     */
    public Keyword(String name) {
        super(Optional.empty());
        this.name = name;
    }

    @Override
    public DataType createDataType() {
        return DataType.UnknownType;
    }

    @Override
    public String sql() {
        return name;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not called for this node; accept returns null.
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        // At runtime the keyword evaluates to its name string, as spelled by the caller.
        return new ConstantCalc(this, name);
    }
}
