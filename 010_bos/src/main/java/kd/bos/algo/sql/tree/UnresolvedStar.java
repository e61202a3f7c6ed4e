/*
 * Represents "*" or "prefix.*" in a select list until it is resolved against a Schema. Resolution
 * expands it to all columns of one named table or of the whole schema. It cannot be compiled
 * directly.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.star.RelationAllColumn;
import kd.bos.algo.sql.tree.star.SchemaAllColumn;

public class UnresolvedStar extends Attribute implements Unresolved {
    /**
     * Table name before ".*", or null for a bare "*".
     */
    private String prefix;

    public UnresolvedStar(Optional<NodeLocation> location, String prefix) {
        super(location);
        this.prefix = prefix;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitUnresolvedStar(this, context);
    }

    @Override
    public Expr resolve(Schema schema) {
        // With a prefix the star covers only that table's columns, so the table must exist in the
        // schema.
        if (prefix != null) {
            kd.bos.algo.sql.schema.Table relation = schema.getTable(prefix);
            if (relation == null) {
                // The message repeats the star as written, such as "t.*", to point at the bad
                // prefix.
                throw new AlgoException("Illegal \"" + prefix + ".*\"");
            }
            return new RelationAllColumn(getLocation(), relation);
        }

        // A bare star expands to every column the schema provides.
        return new SchemaAllColumn(getLocation(), schema);
    }

    @Override
    public DataType createDataType() {
        return null;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String sql() {
        // For example, prefix t renders as t.*, and a null prefix renders as *.
        return prefix == null ? "*" : prefix + ".*";
    }

    @Override
    public Calc compile(CompileContext context) {
        throw new AlgoException("Not supported !");
    }
}
