/*
 * Base class for joins between a left input (index 0) and a right input (index 1). At construction
 * it turns the builder's on-pairs into ascending order items and comparators, and it compiles the
 * left and right output field expressions into calcs. It also builds the output row meta, made of
 * the left fields followed by the right fields. Subclasses create the actual join iterator in
 * createIterator0. They produce output rows through makeTargetRow or makeTargetRowX, which combine
 * a left row and a right row with the compiled calcs. The current result iterator is kept so it
 * can be closed before a new one is made and when the dataset closes.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.order.OrderComparator;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.Tuple2;

public abstract class AbstractJoinDataSet extends AbstractDataSet {

    /**
     * Supplies the on-list of (left field, right field) pairs, the output field expressions and
     * the join hint.
     */
    protected JoinDataSetBuilder builder;
    /**
     * These compare rows of one side by its join keys only, in on-list order.
     */
    protected Comparator<Row> leftComparator;
    protected Comparator<Row> rightComparator;

    protected OrderItem[] leftOrderItems;
    protected OrderItem[] rightOrderItems;

    /**
     * Compares a left row with a right row by their paired join keys, using the join hint.
     */
    protected Comparator<Row> comparator;
    /**
     * One compiled calc per output field expression, evaluated against the left row or the right
     * row.
     */
    private Calc[] leftCalcs;
    private Calc[] rightCalcs;

    protected InnerRowIterator resultIterator;

    public AbstractJoinDataSet(String name, AbstractDataSet leftDataSet, AbstractDataSet rightDataSet,
                               JoinDataSetBuilder builder) {
        super(name, leftDataSet.getEnvironment(), Lists.newArrayList(leftDataSet, rightDataSet));
        this.builder = builder;
        // Metadata is built eagerly, so bad or duplicated field expressions fail at construction.
        buildMeta();
    }

    @Override
    protected InnerRowIterator createIterator() {
        // Any earlier result iterator is closed so that repeated iteration does not leave one
        // open.
        if (resultIterator != null) {
            resultIterator.close();
        }

        resultIterator = createIterator0();

        return resultIterator;
    }

    protected abstract InnerRowIterator createIterator0();


    protected AbstractDataSet getLeftDataSet() {
        return this.getInput(0);
    }

    protected AbstractDataSet getRightDataSet() {
        return this.getInput(1);
    }

    protected int[] getLeftJoinOnColumns() {
        AbstractDataSet dataset = getLeftDataSet();
        RowMeta rowMeta = dataset.getRowMeta();
        List<Tuple2<String, String>> list = builder.getOnList();
        // The column indices follow on-list order, so index i here pairs with index i of
        // getRightJoinOnColumns. For example, on-pairs [(a,x),(b,y)] over a left meta [b,a] give
        // [1,0].
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            String field = list.get(i).t1;
            int index = rowMeta.getFieldIndex(field);
            result[i] = index;
        }
        return result;
    }

    protected int[] getRightJoinOnColumns() {
        AbstractDataSet dataset = getRightDataSet();
        RowMeta rowMeta = dataset.getRowMeta();
        List<Tuple2<String, String>> list = builder.getOnList();
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // The right side uses the second element of each pair.
            String field = list.get(i).t2;
            int index = rowMeta.getFieldIndex(field);
            result[i] = index;
        }
        return result;
    }

    public OrderItem[] getLeftOrderItems() {
        return leftOrderItems;
    }

    public OrderItem[] getRightOrderItems() {
        return rightOrderItems;
    }

    private void buildMeta() {
        List<Tuple2<String, String>> onList = builder.getOnList();
        AbstractDataSet leftDataSet = this.getInput(0);
        AbstractDataSet rightDataSet = this.getInput(1);
        String[] leftFields = builder.getLeftFields();
        String[] rightFields = builder.getRightFields();
        // Null right fields mean no right columns in the output; left fields are used without a
        // null check.
        if (rightFields == null) {
            rightFields = new String[0];
        }
        String[] leftJoinFields = new String[onList.size()];
        String[] rightJoinFields = new String[onList.size()];
        leftOrderItems = new OrderItem[onList.size()];
        rightOrderItems = new OrderItem[onList.size()];
        for (int i = 0; i < onList.size(); i++) {
            Tuple2<String, String> tuple = onList.get(i);
            leftJoinFields[i] = tuple.t1;
            rightJoinFields[i] = tuple.t2;

            // All join-key order items are ascending.
            leftOrderItems[i] = new OrderItem(tuple.t1, true);
            rightOrderItems[i] = new OrderItem(tuple.t2, true);
        }
        RowMeta leftRowMeta = leftDataSet.getRowMeta();
        RowMeta rightRowMeta = rightDataSet.getRowMeta();

        this.leftComparator = new OrderComparator(leftRowMeta, this.leftOrderItems);
        this.rightComparator = new OrderComparator(rightRowMeta, this.rightOrderItems);
        this.comparator = new OrderComparator(leftRowMeta, this.leftOrderItems,
                rightRowMeta, this.rightOrderItems, builder.getJoinHint());



        final ArrayList<Field> targetFields = new ArrayList<>();
        // One set serves both sides, so a right alias equal to any left alias also throws.
        final HashSet<String> duplicate = new HashSet<>();

        leftCalcs = new Calc[leftFields.length];
        rightCalcs = new Calc[rightFields.length];


        ExprParser leftParser = new ExprParser(leftRowMeta, rightRowMeta, false);

        ExprParser rightParser = new ExprParser(leftRowMeta, rightRowMeta, true);


        // Left expressions are compiled against the left row meta, and right expressions against
        // the right row meta.
        CompileContext cc = new CompileContext(leftRowMeta);
        for (int i = 0; i < leftFields.length; i++) {
            String s = leftFields[i];
            Expr expr = leftParser.parse(s);
            Alias aliasExpr = leftParser.transformAlias(expr);
            if (!duplicate.add(aliasExpr.getAlias())) {//字段名称有重复
                throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
            }
            Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());
            targetFields.add(field);
            leftCalcs[i] = expr.compile(cc);
        }
        cc = new CompileContext(rightRowMeta);
        for (int i = 0; i < rightFields.length; i++) {
            String s = rightFields[i];
            Expr expr = rightParser.parse(s);
            Alias aliasExpr = rightParser.transformAlias(expr);
            if (!duplicate.add(aliasExpr.getAlias())) {//字段名称有重复
                throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
            }
            Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());
            targetFields.add(field);
            rightCalcs[i] = expr.compile(cc);
        }
        // The output layout is left fields then right fields: left [id, name] and right [amt] give
        // [id, name, amt].
        this.rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));

    }



    /**
     * Returns the meta built in the constructor; it is never rebuilt.
     */
    public RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }



    /**
     * Both rows must be AbstractRow instances, or the casts fail.
     */
    protected Row makeTargetRow(Row leftRow, Row rightRow) {
        return new JoinRow(rowMeta, leftCalcs, rightCalcs, (AbstractRow) leftRow, (AbstractRow) rightRow);
    }

    /**
     * Takes the right row first for callers whose outer side is the right input, and passes the
     * rows on in left-then-right order, so the output matches makeTargetRow.
     */
    protected Row makeTargetRowX(Row rightRow, Row leftRow) {
        return new JoinRow(rowMeta, leftCalcs, rightCalcs, (AbstractRow) leftRow, (AbstractRow) rightRow);
    }

    @Override
    public void realClose() {
        if (resultIterator != null) {
            resultIterator.close();
        }
    }

    /**
     * A null row passes through as null; any other row must be an AbstractRow.
     */
    protected AbstractRow persistRow(Row row) {
        if (row == null) {
            return null;
        }
        return ((AbstractRow) row).persist();
    }

}
