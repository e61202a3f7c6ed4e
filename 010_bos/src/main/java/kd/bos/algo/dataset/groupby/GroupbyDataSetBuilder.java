/*
 * Collects a group-by specification and turns it into a grouped data set. Each aggregate method
 * parses its field text with the shared SqlParser and wraps it in the matching aggregate
 * expression, and in an Alias when a name is given. It then appends the result to one GroupbyInfo
 * and returns this, so calls chain. Group fields and sort directions are fixed at construction.
 * Flags set while aggregates are added then steer finish() toward one of several data set classes,
 * while reduceGroup hands the same GroupbyInfo straight to a reduce data set.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupWithCollectDataSet;
import kd.bos.algo.dataset.store.mm.MMMapLimit;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountDistinctExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.CustomizedAggExpr;
import kd.bos.algo.sql.tree.agg.GroupConcatExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;

public class GroupbyDataSetBuilder implements GroupbyDataSet {
    private AbstractDataSet innerDataSet;
    private GroupbyInfo info = new GroupbyInfo();
    private SqlParser parser = new SqlParser();
    /**
     * Set by avg, agg, maxP and minP; when true and the input has typed group fields, finish()
     * picks OrderBasedGroupByDataSet.
     */
    private boolean hasCompoundAgg;
    /**
     * Set once countDistinct has added its expression; it routes finish() to
     * GroupByCountDistinctDataSet ahead of every other check and makes check() reject a second
     * countDistinct.
     */
    private boolean isCountDistinct;
    
    public GroupbyDataSetBuilder(AbstractDataSet innerDataSet, 
            String[] groupFields) {
        this(innerDataSet, groupFields, null);
    }
    
    /**
     * A null or empty groupFields adds no groups, so GroupbyInfo.getGroups() returns null and
     * finish() builds a SingleGroupByDataSet. orderByDescs is stored as given, and null means
     * ascending for every group.
     */
    public GroupbyDataSetBuilder(AbstractDataSet innerDataSet, 
            String[] groupFields, boolean[] orderByDescs) {
        this.innerDataSet = innerDataSet;
        if (groupFields != null && groupFields.length > 0) {
            for(String field : groupFields) {
                info.addGroup(field);
            }
        }
        info.setOrderByDescs(orderByDescs);
    }

    @Override
    public GroupbyDataSet sum(String field, String alias) {
        Expr child = parser.parseExpr(field);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(field));
        Expr expr = new SumExpr(op, child);
        // Without an alias the bare aggregate expression is added; only count() and
        // countDistinct() always wrap theirs in an Alias.
        if (alias != null) {
            expr = new Alias(op, expr, alias);
        }
        info.addAgg(expr);
        return this;
    }

    @Override
    public GroupbyDataSet avg(String field, String alias) {
        Expr child = parser.parseExpr(field);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(field));
        Expr expr = new AvgExpr(op, child);
        if (alias != null) {
            expr = new Alias(op, expr, alias);
        }
        info.addAgg(expr);
        hasCompoundAgg = true;
        return this;
    }

    @Override
    public GroupbyDataSet max(String field, String alias) {
        Expr child = parser.parseExpr(field);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(field));
        Expr expr = new MaxExpr(op, child);
        if (alias != null) {
            expr = new Alias(op, expr, alias);
        }
        info.addAgg(expr);
        return this;
    }

    @Override
    public GroupbyDataSet agg(CustomAggFunction<?> aggFunc, String field, String alias) {
        Expr child = parser.parseExpr(field);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(field));
        Expr expr = new CustomizedAggExpr(op, aggFunc, child);
        if (alias != null) {
            expr = new Alias(op, expr, alias);
        }
        info.addAgg(expr);
        hasCompoundAgg = true;
        return this;
    }

    @Override
    public GroupbyDataSet groupConcat(String field) {
        return groupConcat(field, null);
    }

    @Override
    public GroupbyDataSet groupConcat(String field, String alias) {
        return groupConcat(field, alias, ",");
    }

    /**
     * The shorter overloads fill in no alias and a comma separator, so groupConcat("name") is the
     * same as groupConcat("name", null, ",").
     */
    @Override
    public GroupbyDataSet groupConcat(String field, String alias,
            String separator) {
        Expr child = parser.parseExpr(field);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(field));
        Expr expr = new GroupConcatExpr(op, child, separator);
        if (alias != null) {
            expr = new Alias(op, expr, alias);
        }
        info.addAgg(expr);
        return this;
    }

    @Override
    public GroupbyDataSet min(String field, String alias) {
        Expr child = parser.parseExpr(field);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(field));
        Expr expr = new MinExpr(op, child);
        if (alias != null) {
            expr = new Alias(op, expr, alias);
        }
        info.addAgg(expr);
        return this;
    }
    /**
     * expr and propertyExpr are parsed separately and become the two operands of MaxPExpr; the
     * node location uses expr's text, and the call marks a compound aggregate.
     */
    @Override
    public GroupbyDataSet maxP(String expr, String propertyExpr, String alias) {
        Expr ex = parser.parseExpr(expr);
        Expr pex = parser.parseExpr(propertyExpr);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(expr));
        ex = new MaxPExpr(op, ex, pex);
        if (alias != null) {
        	ex = new Alias(op, ex, alias);
        }
        info.addAgg(ex);
        hasCompoundAgg = true;
        return this;
        
    
    }
    @Override
    public GroupbyDataSet minP(String expr, String propertyExpr, String alias) {
        Expr ex = parser.parseExpr(expr);
        Expr pex = parser.parseExpr(propertyExpr);
        Optional<NodeLocation> op = Optional.of(new NodeLocation(expr));
        ex = new MinPExpr(op, ex, pex);
        if (alias != null) {
        	ex = new Alias(op, ex, alias);
        }
        info.addAgg(ex);
        hasCompoundAgg = true;
        return this;
        
    
    }
    /**
     * Counts through CountExpr over the integer literal 1, so no input field is read. The result
     * is always aliased and defaults to "count", so two count() calls without an alias both
     * produce the name count.
     */
    @Override
    public GroupbyDataSet count(String alias) {
        Optional<NodeLocation> op = Optional.of(new NodeLocation(""));
        Expr child = new Literal(op, 1, DataType.IntegerType);
        Expr expr = new CountExpr(op, child);
        if (alias == null) {
            alias = "count";
        }
        expr = new Alias(op, expr, alias);
        info.addAgg(expr);
        return this;
    }
    
    /**
     * Checks run in a fixed order and the first match wins. A count distinct goes to
     * GroupByCountDistinctDataSet regardless of grouping, and no group fields gives
     * SingleGroupByDataSet. Group fields whose types are all NullType give NullGroupsDataSet, and
     * a compound aggregate gives OrderBasedGroupByDataSet. Anything else gets SmartGroupByDataSet,
     * unless MMMapLimit.exceedLimit() is true. The null test on getGroups() must come before
     * groupIsAllNulls(), which loops over that array.
     */
    @Override
    public DataSet finish() {
        if (isCountDistinct) {
            return new GroupByCountDistinctDataSet(
                    innerDataSet, info, MMMapLimit.exceedLimit());
        }
        if (info.getGroups() == null) {
            return new SingleGroupByDataSet(innerDataSet, info);
        }
        
        if (groupIsAllNulls()) {
            return new NullGroupsDataSet(innerDataSet, info);
        }
        
        if (hasCompoundAgg) {
            return new OrderBasedGroupByDataSet(innerDataSet, info);
        }
        
        if (!MMMapLimit.exceedLimit()) {
            return new SmartGroupByDataSet(innerDataSet, info);
        } else {
            return new OrderBasedGroupByDataSet(innerDataSet, info);
        }
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction fun) {
        return new ReduceGroupDataSet(innerDataSet, info, fun);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector fun) {
        return new ReduceGroupWithCollectDataSet(innerDataSet, info, fun);
    }

    /**
     * Returns true only when every group field's type in the input RowMeta is NullType; the first
     * field with another type returns false. It expects non-null groups, which both callers test
     * first.
     */
    private boolean groupIsAllNulls() {
        String[] orderKeys = info.getGroups();
        RowMeta rowMeta = innerDataSet.getRowMeta();
        for (int i = 0; i < orderKeys.length; i++) {
            DataType dataType = rowMeta.getField(orderKeys[i]).getDataType();
            if (!(dataType instanceof NullType)) {
                return false;
            }
        }
        return true;
    }
    @Override
    public GroupbyDataSet sum(String field) {
        return sum(field, null);
    }

    @Override
    public GroupbyDataSet avg(String field) {
        return avg(field, null);
    }

    @Override
    public GroupbyDataSet max(String field) {
        return max(field, null);
    }

    @Override
    public GroupbyDataSet min(String field) {
        return min(field, null);
    }
    
    @Override
    public GroupbyDataSet maxP(String field, String propertyField) {
        return maxP(field, propertyField, null);
    }
    
    @Override
    public GroupbyDataSet minP(String field, String propertyField) {
        return minP(field, propertyField, null);
    }

    @Override
    public GroupbyDataSet count() {
        return count(null);
    }

    @Override
    public GroupbyDataSet countDistinct(String[] field) {
	      return countDistinct(field,null);
    }
    
    @Override
	public GroupbyDataSet countDistinct(String[] exprStr, String alias) {
		check(exprStr);
		if (alias == null||alias.length()==0) {
			if (exprStr.length == 1) {
				alias = exprStr[0];
			} else {
				alias = "countdistinct";
			}
		} 
		RowMeta rowMeta = innerDataSet.getRowMeta();
        Expr[] children = new Expr[exprStr.length];
        int[] filedIndex = new int[exprStr.length];
        for (int i = 0; i < exprStr.length; i++) {
            Expr child = parser.parseExpr(exprStr[i]);
            children[i] = child;
            // The column is looked up by the parsed expression's string form rather than by the
            // raw input text.
            filedIndex[i] = rowMeta.getFieldIndex(child.toString());
        }
        int[] groupIndices;
        String[] groups = info.getGroups();
        // With no groups, or only NullType group fields, the expression receives an empty group
        // index array.
        if (groups == null || groupIsAllNulls()) {
            groupIndices = new int[0];
        } else {
            groupIndices = new int[groups.length];
            for (int i = 0; i < groupIndices.length; i++) {
                groupIndices[i] = rowMeta.getFieldIndex(groups[i]);
            }
        }
        Optional<NodeLocation> nodeLocation = Optional.of(new NodeLocation(""));
        Expr expr = new CountDistinctExpr(nodeLocation, new ExprList(nodeLocation ,children),groupIndices,filedIndex );
        Alias aliasExpr = new Alias(nodeLocation, expr, alias);
        info.addAgg(aliasExpr);
        // Set only after the aggregate is added, so a countDistinct call that fails in check()
        // leaves the builder unchanged.
        isCountDistinct=true;
        return this;
	}
    
    /**
     * Throws AlgoException for a second countDistinct on the same builder or for a null or empty
     * field array, before any state is touched.
     */
    private void check(String[] exprStr) {
    	if (isCountDistinct) {
			throw new AlgoException("not support more than one countdistinct at present");
		} else if (exprStr == null || exprStr.length == 0){
			throw new AlgoException("distinct field must not null");
		}
	}
}
