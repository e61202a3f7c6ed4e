/*
 * Bottom-up resolver that replaces unresolved names with what a schema binds them to. The
 * constructor chosen fixes the mode. The one-schema form resolves attributes with named
 * parameters. The two-schema form resolves them against left and right, with an optional ambiguity
 * check. Other Unresolved nodes always resolve through the first schema.
 */
package kd.bos.algo.sql.resolve;

import java.util.Map;

import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Unresolved;
import kd.bos.algo.sql.tree.UnresolvedAttribute;

/**
 * Binds names through one schema (with named parameters), or through a left and a right schema
 * where the left wins.
 */
public class SchemaTraverResolver extends TraverResolver {

    private final Schema schema;
    /**
     * Null only in one-schema mode; resolveSelf tests it to pick how an attribute resolves.
     */
    private final Schema right;
    private final Map<String, Object> params;
    private final boolean checkAmbiguous;

    public SchemaTraverResolver(Schema schema, Map<String, Object> params) {
        this.schema = schema;
        this.params = params;
        this.right = null;
        this.checkAmbiguous = false;
    }

    public SchemaTraverResolver(Schema left, Schema right, boolean checkAmbiguous) {
        this.schema = left;
        this.right = right;
        this.params = null;
        this.checkAmbiguous = checkAmbiguous;
    }

    @Override
    public Expr resolveSelf(Expr expr) {
        if (expr instanceof UnresolvedAttribute) {
            UnresolvedAttribute attr = (UnresolvedAttribute) expr;
            if (right != null) {
                return attr.resolve(schema, right, checkAmbiguous);
            }
            // params may be null here only if the caller passed null to the one-schema
            // constructor.
            return attr.resolve(schema, params);
        }
        if (expr instanceof Unresolved) {
            return ((Unresolved) expr).resolve(schema);
        }
        return expr;
    }
}
