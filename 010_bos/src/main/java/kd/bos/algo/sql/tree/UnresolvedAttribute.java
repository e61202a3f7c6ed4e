/*
 * Holds a dotted column or table name from the parser until it is bound against a Schema.
 * Resolution tries the schema by all name parts, falls back to a keyword for single-part names,
 * and gives a ColumnRef or RelationRef. Overloads add parameter lookup ahead of the schema, or a
 * second schema searched after the first. The node cannot be compiled, so it must be resolved
 * first.
 */
package kd.bos.algo.sql.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.bind.ParamRef;
import kd.bos.algo.sql.tree.bind.RelationRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class UnresolvedAttribute extends Attribute implements Unresolved {
    /**
     * Name segments in order, such as table then column; fullName is their dot-joined form and is
     * computed once in the constructor.
     */
    private List<String> nameParts = new ArrayList<>(2);
    private String fullName;

    public UnresolvedAttribute(Optional<NodeLocation> location, String... nameParts) {
        super(location);
        for (String name : nameParts) {
            this.nameParts.add(name);
        }

        this.fullName = String.join(".", nameParts);
    }

    /**
     * The given list is stored without copying, so later changes made to it by the caller show in
     * nameParts but not in fullName.
     */
    public UnresolvedAttribute(Optional<NodeLocation> location, List<String> nameParts) {
        super(location);
        this.nameParts = nameParts;

        this.fullName = String.join(".", nameParts);
    }

    public List<String> getNameParts() {
        // A fresh copy is returned so callers cannot change this node's name parts.
        return new ArrayList<>(nameParts);
    }

    @Override
    public String sql() {
        return fullName;
    }

    /**
     * Builds a new attribute with one more segment, leaving this one unchanged; for example parts
     * [t, a] with part b give t.a.b.
     */
    public UnresolvedAttribute derive(Optional<NodeLocation> location, String part) {
        List<String> copyNameParts = new ArrayList<>(nameParts.size());
        copyNameParts.addAll(nameParts);
        copyNameParts.add(part);
        return new UnresolvedAttribute(location, copyNameParts);
    }

    @Override
    public DataType createDataType() {
        return DataType.UnknownType;
    }

    @Override
    public Expr resolve(Schema schema) {
        return resolve0(schema, true);
    }

    /**
     * Shared by all resolve overloads; the flag chooses between throwing on an unknown name and
     * returning null so the caller can try another schema.
     */
    private Expr resolve0(Schema schema, boolean exception) {
        Object t = schema.getColumn(nameParts.toArray(new String[nameParts.size()]));
        // Only one-part names may fall back to a keyword, and only after the schema has no column
        // or table under that name, so a column with a keyword's name wins.
        if (t == null && nameParts.size() == 1) {
            t = Keyword.of(nameParts.get(0));
            if (t != null) {
                return (Expr) t;
            }
        }

        if (t == null) {
            if (exception) {
                // The message includes the location text when the parser recorded one, to point at
                // the bad field in the source.
                String message = "Illegal field:" + sql();
                if (getLocation().isPresent()) {
                    message += ", at " + getLocation().get().getText();
                }
                throw new AlgoException(message);
            }
            return null;
        }

        if (t instanceof Column) {
            // The full dotted name is kept on the ColumnRef alongside the bound column.
            return new ColumnRef(getLocation(), (Column) t, fullName);
        } else if (t instanceof kd.bos.algo.sql.schema.Table) {
            return new RelationRef(getLocation(), (kd.bos.algo.sql.schema.Table) t);
        }
        // A lookup result that is neither a column nor a table resolves to null, even when
        // exceptions were requested.
        return null;
    }

    public Expr resolve(Schema schema, Map<String, Object> params) {
        if (params != null) {
            // Parameters are keyed by the full dotted name and take priority over schema columns;
            // a null value counts as absent and falls through to the schema.
            Object value = params.get(fullName);
            if (value != null) {
                return new ParamRef(getLocation(), fullName, value);
            }
        }
        return resolve(schema);
    }

    /**
     * The first schema is searched first, so a name present in both is bound to the first; a
     * one-part keyword match in the first also ends the search.
     */
    public Expr resolve(Schema schema, Schema right, boolean checkAmbiguous) {
        Expr expr = resolve0(schema, false);
        if (expr != null) {
            return expr;
        }

        expr = resolve0(right, false);
        if (expr == null) {
            // Only reached when neither schema yields anything.
            throw new AlgoException("Illegal field: " + fullName);
        }
        return expr;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitUnresolvedAttribute(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Unresolved names have no value to compute, so compiling one always fails.
        throw new AlgoException("Not supported !");
    }
}
