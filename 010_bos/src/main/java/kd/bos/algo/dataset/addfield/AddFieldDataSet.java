/*
 * Adds one computed column to the end of an input data set. The expression is parsed and compiled
 * once against the input's row meta when the data set is built, and its data type becomes the new
 * field's type. Each row of the output keeps the input row and adds the new value at the last
 * index. A constant expression gets its value fixed once per iterator, and any other expression
 * gets a per-row supplier.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.NewFieldRow;
import kd.bos.algo.dataset.NewFieldValueRow;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class AddFieldDataSet extends AbstractDataSet {
    private String expr;
    private String alias;
    private Field newField;
    private Calc calc;

    public AddFieldDataSet(AbstractDataSet inner, String expr, String alias) {
        this("AddField", inner, expr, alias);
    }

    public AddFieldDataSet(String dataSetName, AbstractDataSet inner,
            String expr, String alias) {
        super(dataSetName, inner);
        this.expr = expr;
        this.alias = alias;
        init();
    }
    
    /**
     * Runs from the constructor after super, so the input is already attached; a bad expression
     * fails here, at construction, before any iterator is made.
     */
    private void init() {
        RowMeta rowMeta = getInput(0).getRowMeta();
        ExprParser parser = new ExprParser(rowMeta);
        Expr newExpr = parser.parse(expr);
        calc = CalcCompiler.compile(rowMeta, newExpr);
        DataType dataType = newExpr.getDataType();
        newField = new Field(alias, dataType);
    }

    /**
     * Copies the input fields in order and puts the new field last, so with 3 input fields the
     * result has 4 and the new one sits at index 3.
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
        // A constant expression needs no row, so its value is read once here and shared by every
        // row this iterator makes.
        if (calc instanceof ConstantCalc) {
            return new ConstantIter(((ConstantCalc)calc).getValue());
        }
        return new MyIter();
    }
    
    class ConstantIter extends InnerRowIterator {
        private Iterator<Row> inner;
        private RowMeta rowMeta;
        private int newIndex;
        private Object value;

        public ConstantIter(Object value) {
            this.value = value;
            this.inner = AddFieldDataSet.this.getInput(0).innerIterator();
            rowMeta = AddFieldDataSet.this.getRowMeta();
            // Relies on the target row meta ending with the new field; with 3 input fields this is
            // 4 - 1 = 3.
            newIndex = rowMeta.getFieldCount() - 1;
        }

        public boolean _hasNext() {
            return inner.hasNext();
        }

        public Row _next() {
            Row innerRow = inner.next();
            return new NewFieldValueRow(rowMeta, innerRow, newIndex, value);
        }
    }
    
    class MyIter extends InnerRowIterator {
        private Iterator<Row> inner;
        private RowMeta rowMeta;
        private int newIndex;

        public MyIter() {
            this.inner = AddFieldDataSet.this.getInput(0).innerIterator();
            rowMeta = AddFieldDataSet.this.getRowMeta();
            newIndex = rowMeta.getFieldCount() - 1;
        }

        public boolean _hasNext() {
            return inner.hasNext();
        }

        public Row _next() {
            Row innerRow = inner.next();
            // The lambda captures this row's innerRow, so the calc runs against the right row
            // whenever the supplier is called, not at this point.
            Supplier<Object> valueSupplier = () -> calc.execute(innerRow, null);
            return new NewFieldRow(rowMeta, innerRow, newIndex, valueSupplier);
        }
    }

    /**
     * Holds no resources of its own, so closing does nothing here.
     */
    public void realClose() {}

}
