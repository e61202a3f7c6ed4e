/*
 * Aggregation node that turns aggregate requests into SQL expression trees and derives the output
 * schema from them. Each request is parsed into sum, count, max or min over the field expression,
 * wrapped in an Alias when one is given, and stored both in aggFieldList and in the GroupbyInfo
 * that getInfo exposes. Group-by fields from the Grouper go into the same GroupbyInfo. Further
 * aggregate calls on this node append to it rather than nesting, and createRowMeta resolves the
 * expressions against the source schema with group columns placed before aggregate columns.
 */
package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.groupby.GroupbyInfo;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.util.AlgoXUtil;

/**
 * Aggregator
 */
public class AggregatorDataSetX extends AbstractDataSetX {

    /**
     * The codes match positions in funcNames: SUM 0 is "sum", COUNT 1 "count", MAX 2 "max" and MIN
     * 3 "min".
     */
    public final static int SUM = 0;

    public final static int COUNT = 1;

    public final static int MAX = 2;

    public final static int MIN = 3;

    protected static final String[] funcNames = {"sum", "count", "max", "min"};

    private Grouper groupBy;

    private ArrayList<AggField> aggFieldList = new ArrayList<>(4);

    /**
     * Collects group fields and aggregate expressions in the order they are added, and that order
     * sets the output column order.
     */
    private GroupbyInfo info = new GroupbyInfo();

    private SqlParser parser = new SqlParser();

    public AggregatorDataSetX(JobContext context, DataSetX source, Grouper groupBy, AggField aggField) {
        super(context, source);
        this.groupBy = groupBy;

        // A Grouper whose fields are null is treated like having no Grouper; otherwise the
        // location set by the superclass is recorded again here.
        if (this.groupBy != null && this.groupBy.getFields() != null) {
            for (String field : groupBy.getFields()) {
                info.addGroup(field);
            }
            this.location = AlgoXUtil.getCallLocationName(5);
        }

        this.addAggField(aggField);
    }

    public Grouper getGroupBy() {
        return this.groupBy;
    }

    public ArrayList<AggField> getAggFieldList() {
        return this.aggFieldList;
    }

    public GroupbyInfo getInfo() {
        return info;
    }

    /**
     * Appends to this node instead of creating a new one, and returns this so that aggregate calls
     * can chain.
     */
    @Override
    public AggregatorDataSetX aggregate(int func, String field, String alias) {
        addAggField(new AggField(func, field, alias));
        return this;
    }

    /**
     * The field string is parsed as an expression, so it can be more than a column name, and the
     * node location records that text. A func outside 0 to 3 is still added to aggFieldList but
     * adds no expression to info, so it produces no output column.
     */
    private void addAggField(AggField aggField) {
        aggFieldList.add(aggField);
        switch (aggField.func) {
            case SUM: {
                Expr child = parser.parseExpr(aggField.field);
                Optional<NodeLocation> op = Optional.of(new NodeLocation(aggField.field));
                Expr expr = new SumExpr(op, child);
                if (aggField.alias != null) {
                    //带上别名
                    expr = new Alias(op, expr, aggField.alias);
                }
                info.addAgg(expr);
            }
            break;
            case COUNT: {
                Expr child = parser.parseExpr(aggField.field);
                Optional<NodeLocation> op = Optional.of(new NodeLocation(aggField.field));
                Expr expr = new CountExpr(op, child);
                if (aggField.alias != null) {
                    //带上别名
                    expr = new Alias(op, expr, aggField.alias);
                }
                info.addAgg(expr);
            }
            break;
            case MAX: {
                Expr child = parser.parseExpr(aggField.field);
                Optional<NodeLocation> op = Optional.of(new NodeLocation(aggField.field));
                Expr expr = new MaxExpr(op, child);
                if (aggField.alias != null) {
                    //带上别名
                    expr = new Alias(op, expr, aggField.alias);
                }
                info.addAgg(expr);
            }
            break;
            case MIN: {
                Expr child = parser.parseExpr(aggField.field);
                Optional<NodeLocation> op = Optional.of(new NodeLocation(aggField.field));
                Expr expr = new MinExpr(op, child);
                if (aggField.alias != null) {
                    //带上别名
                    expr = new Alias(op, expr, aggField.alias);
                }
                info.addAgg(expr);
            }
            break;

        }
    }

    /**
     * Example: a groupBy on a, with sum(x, "total") and then max(y, "top"), gives the columns a,
     * total and top. Each group column's type is that of its parsed expression, and each aggregate
     * column's type comes from the resolved aggregate.
     */
    @Override
    protected RowMeta createRowMeta() {

        RowMeta innerRowType = ((AbstractDataSetX)getSource()).getRowMeta();
        ExprParser executor = new ExprParser(innerRowType);

        Alias[] aggAliasExprs = executor.transformAlias(executor.resolve(info.getAggExprs()));

        ArrayList<Field> targetFields = new ArrayList<>();

        if (groupBy != null && groupBy.getFields() != null && groupBy.getFields().length > 0) {

            Alias[] groupExprs = new Alias[groupBy.getFields().length];

            for (int i = 0; i < groupExprs.length; i++) {
                Expr expr = executor.parse(groupBy.getFields()[i]);

                // get alias of expr
                groupExprs[i] = executor.transformAlias(expr);

                Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());
                targetFields.add(targetField);
            }
        }

        for (int i = 0; i < aggAliasExprs.length; i++) {
            // This relies on resolve and transformAlias returning each aggregate under an Alias
            // whose child is the aggregate; any other child fails the cast with
            // ClassCastException.
            IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
            String alias = aggAliasExprs[i].getAlias();
            DataType dataType = aggExpr.getDataType();

            Field targetField = new Field(alias, dataType);
            targetFields.add(targetField);
        }

        RowMeta rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));

        return rowMeta;
    }
}
