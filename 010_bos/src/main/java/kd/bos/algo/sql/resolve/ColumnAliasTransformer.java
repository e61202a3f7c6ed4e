/*
 * Gives a select-list expression an output name by wrapping it in an Alias node. Existing aliases
 * pass through unchanged, and a plain column takes its own alias. An aggregate takes the alias of
 * the column it aggregates, and a formula takes its own name. Anything else, or an aggregate over
 * something other than a bare column, fails with an AlgoException naming the expression.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.algo.sql.tree.agg.AggWithIfExpr;
import kd.bos.algo.sql.tree.agg.AggWithPropertyExpr;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.func.FormulaExpr;

public class ColumnAliasTransformer implements Resolver {
    
    /**
     * Shared instance; the only field is the fixed message template.
     */
    public static final ColumnAliasTransformer instance = new ColumnAliasTransformer();

    /**
     * Format template whose %s receives the offending expression's toString.
     */
    private String execeptionMessage = "Alias espected for:%s";
    
    @Override
    public Expr resolve(Expr expr) {
        // Returning an Alias as is means resolving twice does not wrap twice.
        if ( expr instanceof Alias ) {
            return expr;
        }
        else if ( expr instanceof ColumnRef ) {
            return resolveColumnRef((ColumnRef)expr);
        } 
        else if (expr instanceof AggExpr) {
        	return resolveAggExpr((AggExpr)expr);
        }
        else if (expr instanceof AggWithPropertyExpr) {
        	return resolveAggWithPropertyExpr((AggWithPropertyExpr)expr);
        }
        else if (expr instanceof AggWithIfExpr) {
        	return resolveAggWithIfExpr((AggWithIfExpr)expr);
        }
        else if (expr instanceof FormulaExpr) {
        	// A formula is named by the formula itself rather than by a column.
        	return new Alias(expr.getLocation(),expr, ((FormulaExpr)expr).getName());
        }
        else {
            throw AlgoException.create(execeptionMessage, expr.toString());
        }
    }
    
    /**
     * Example: a ColumnRef whose alias is "amount" becomes an Alias of that ref named "amount".
     */
    public Expr resolveColumnRef(ColumnRef exp) {
        return new Alias(exp.getLocation(), exp, exp.getAlias());
    }
    
    public Expr resolveAggExpr(AggExpr exp) {
    	Expr child = exp.getChild();
    	if (child instanceof ColumnRef ) {
    		// The Alias wraps the whole aggregate, not just its child, so a sum over column amount
    		// is named amount.
    		return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
    	}
    	else {
    		throw AlgoException.create(execeptionMessage, exp.toString());
    	}
    }
    
    public Expr resolveAggWithPropertyExpr(AggWithPropertyExpr exp) {
    	// For this aggregate kind, index 1, not 0, holds the column that names the result.
    	Expr child = exp.getChild(1);//获取表达式
    	if (child instanceof ColumnRef ) {
    		return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
    	}
    	else {
    		throw AlgoException.create(execeptionMessage, exp.toString());
    	}
    }
    
    public Expr resolveAggWithIfExpr(AggWithIfExpr exp) {
    	// For the conditional aggregate, the naming column is child 0.
    	Expr child = exp.getChild(0);
    	if (child instanceof ColumnRef ) {
    		return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
    	}
    	else {
    		throw AlgoException.create(execeptionMessage, exp.toString());
    	}
    }

}
