/*
 * Parses expression strings with SqlParser and resolves them against a schema built from one or
 * two row metas, so that column names bind to those rows' fields. The single-meta constructors
 * register one relation named "default", with optional parameter values passed to the resolver.
 * The two-meta constructor registers "left" and "right" in separate schemas. parse combines
 * parsing with resolve, and transformAlias is a separate pass over expressions that have already
 * been parsed.
 */
package kd.bos.algo.dataset;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.schema.DataSetTable;
import kd.bos.algo.dataset.schema.RegisterSchema;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.resolve.InputTypeChecker;
import kd.bos.algo.sql.resolve.RuleTraverResolver;
import kd.bos.algo.sql.resolve.SchemaTraverResolver;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;

public class ExprParser {

    private SqlParser parser;
    private SchemaTraverResolver schemaResolver;

    public ExprParser(RowMeta rowMeta){
        this.parser = new SqlParser();
        RegisterSchema schema = new RegisterSchema();
        schema.registerRelation(new DataSetTable(schema, rowMeta, "default"));
        this.schemaResolver = new SchemaTraverResolver(schema, null);
    }

    public ExprParser(RowMeta rowMeta, Map<String, Object> params){
        this.parser = new SqlParser();
        RegisterSchema schema = new RegisterSchema();
        schema.registerRelation(new DataSetTable(schema, rowMeta, "default"));
        this.schemaResolver = new SchemaTraverResolver(schema, params);
    }

    /**
     * Each side gets its own schema. When rightFirst is true, the right schema goes to the
     * resolver first; otherwise the left one does. No parameter map is passed on this path.
     */
    public ExprParser(RowMeta leftRowMeta, RowMeta rightRowMeta, boolean rightFirst){
        this.parser = new SqlParser();
        RegisterSchema leftSchema = new RegisterSchema();
        leftSchema.registerRelation(new DataSetTable(leftSchema, leftRowMeta, "left"));
        RegisterSchema rightSchema = new RegisterSchema();
        rightSchema.registerRelation(new DataSetTable(rightSchema, rightRowMeta, "right"));
        if(rightFirst)
            this.schemaResolver = new SchemaTraverResolver(rightSchema, leftSchema, false);
        else
            this.schemaResolver = new SchemaTraverResolver(leftSchema, rightSchema, false);
    }

    public Expr parseWithoutResolve(String expr){
        return parser.parseExpr(expr);
    }

    public Expr[] parseWithoutResolve(String[] exprs){
        Expr[] result = new Expr[exprs.length];
        for(int i=0; i<result.length; i++)
            result[i] = parseWithoutResolve(exprs[i]);
        return result;
    }

    /**
     * An AlgoException from parsing or resolving is rethrown unchanged; any other Throwable is
     * wrapped in an AlgoException whose message includes the expression text.
     */
    public Expr parse(String expr){
        try {
            Expr ex = parser.parseExpr(expr);
            return resolve(ex);
        }
        catch(AlgoException algoEx){
            throw algoEx;
        }catch(Throwable t){
            throw new AlgoException("parse expr error: " + expr, t);
        }
    }



    public Expr[] parse(String[] exprs){
        Expr[] result = new Expr[exprs.length];
        for(int i=0; i<result.length; i++){
            result[i] = parse(exprs[i]);
        }
        return result;
    }

    public Expr resolve(Expr ex){
        // Runs the schema resolver together with the shared rule resolver and input type checker;
        // the returned Expr replaces the input, so callers must use the result.
        ex = ex.resolve(schemaResolver, RuleTraverResolver.instance, InputTypeChecker.instance);
        return ex;
    }

    public Expr[] resolve(Expr[] exprs){
        Expr[] result = new Expr[exprs.length];
        for(int i=0; i<result.length; i++){
            result[i] = resolve(exprs[i]);
        }
        return result;
    }

    public Alias transformAlias(Expr expr){
       // The result is cast to Alias, so this only fits expressions that the transformer turns
       // into an Alias.
       return (Alias)expr.resolve(ColumnAliasTransformer.instance);
    }

    public Alias[] transformAlias(Expr[] exprs){
        Alias[] result = new Alias[exprs.length];
        for(int i=0; i<result.length; i++){
            result[i] = transformAlias(exprs[i]);
        }
        return result;
    }
}
