/*
 * Adds a running-total column to an input data set. The expression must have a numeric type, which
 * is checked once at construction. Each iterator keeps its own sum, so it adds the current row's
 * value to the total and attaches the total reached so far as the new last field. Rows must be
 * read in order for the totals to mean anything.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.NewFieldRow;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class BalanceDataSet extends AbstractDataSet {
    private String expr;
    private String alias;
    private Field newField;
    private Calc calc;

    public BalanceDataSet(AbstractDataSet inner, String expr, String alias) {
        this("Balance", inner, expr, alias);
    }

    public BalanceDataSet(String dataSetName, AbstractDataSet inner,
            String expr, String alias) {
        super(dataSetName, inner);
        this.expr = expr;
        this.alias = alias;
        init();
    }

    private void init() {
        RowMeta rowMeta = getInput(0).getRowMeta();
        ExprParser parser = new ExprParser(rowMeta);
        Expr newExpr = parser.parse(expr);
        calc = CalcCompiler.compile(rowMeta, newExpr);
        DataType dataType = newExpr.getDataType();
        // A non-numeric expression is refused at construction, before any row is read, since a
        // running sum needs numbers.
        if (!(dataType instanceof NumericType)) {
            throw new AlgoException("addBalance Field should be numeric type.");
        }
        newField = new Field(alias, dataType);
    }

    /**
     * The balance column goes last, which is what newIndex in the iterator depends on.
     */
    protected RowMeta createTargetRowMeta() {
        RowMeta rowMeta = getInput(0).getRowMeta();
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        newFields[fields.length] = newField;
        return new RowMeta(newFields);
    }

    protected InnerRowIterator createIterator() {
        checkClosed();
        return new MyIter();
    }

    /**
     * The running state lives in the iterator, so each new iterator from createIterator starts its
     * total over from null.
     */
    private class MyIter extends InnerRowIterator {
        /**
         * A fresh sum aggregator per iterator keeps two iterations over the same data set from
         * adding into one total.
         */
        private Aggregator agg = Aggregator.getAggregator("sum");
        private Object aggValue = null;

        private Iterator<Row> inner;
        private RowMeta rowMeta;
        private int newIndex;

        public MyIter() {
            this.inner = BalanceDataSet.this.getInput(0).innerIterator();
            rowMeta = BalanceDataSet.this.getRowMeta();
            newIndex = rowMeta.getFieldCount() - 1;
        }

        public boolean _hasNext() {
            return inner.hasNext();
        }

        public Row _next() {
            Row innerRow = inner.next();

            // Evaluated eagerly, unlike the supplier in AddFieldDataSet, because the total has to
            // move forward for each row in the order they are read.
            Object newValue = calc.execute(innerRow, null);

            // Folds this row's value into the state; for inputs 5, 3 and -2 the new column reads
            // 5, then 8, then 6.
            aggValue = agg.appendValue(aggValue, newValue);

            // The supplier returns the total taken for this row, not the iterator's later
            // aggValue.
            final Object rowValue = agg.getValue(aggValue);
            Supplier<Object> valueSupplier = () -> rowValue;
            return new NewFieldRow(rowMeta, innerRow, newIndex, valueSupplier);
        }
    }

    /**
     * Holds no resources of its own, so closing does nothing here.
     */
    public void realClose() {}

}
