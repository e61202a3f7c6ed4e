/*
 * Adds several computed columns after all the input fields in one pass. Every expression is parsed
 * and compiled against the input's row meta only, so one new field cannot refer to another new
 * alias. Each output row is a NewFieldsRow given the input row, the index of its last input field
 * and the full calcs array.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.NewFieldsRow;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class AddFieldsDataSet extends AbstractDataSet {
    private String[] exprs;
    private String[] aliases;
    private Field[] newFields;
    private Calc[] calcs;
    private int innerIndex;

    public AddFieldsDataSet(AbstractDataSet inner, String[] exprs, String[] aliases) {
        this("AddFields", inner, exprs, aliases);
    }

    public AddFieldsDataSet(String dataSetName, AbstractDataSet inner,
            String[] exprs, String[] aliases) {
        super(dataSetName, inner);
        this.exprs = exprs;
        this.aliases = aliases;
        init();
    }
    
    /**
     * Expressions and aliases are paired by index; exprs sets the count, so aliases must hold at
     * least as many entries or the loop fails at construction.
     */
    private void init() {
        RowMeta rowMeta = getInput(0).getRowMeta();
        // Index of the last input field, so with 3 input fields and 2 expressions this is 2 and
        // the output holds 5 fields.
        innerIndex = rowMeta.getFieldCount() - 1;
        ExprParser parser = new ExprParser(rowMeta);
        calcs = new Calc[exprs.length];
        newFields = new Field[exprs.length];
        Expr newExpr = null;
        for (int i = 0; i < exprs.length; i++) {
            newExpr = parser.parse(exprs[i]);
            calcs[i] = CalcCompiler.compile(rowMeta, newExpr);
            DataType dataType = newExpr.getDataType();
            newFields[i] = new Field(aliases[i], dataType);
        }

    }

    protected RowMeta createTargetRowMeta() {
        RowMeta rowMeta = getInput(0).getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Sized by exprs.length to match the newFields built in init, which keeps input fields at
        // their old indexes and new ones in expression order after them.
        Field[] newFields = new Field[fields.length + exprs.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        for (int i = 0; i < exprs.length; i++) {
            newFields[fields.length + i] = this.newFields[i];
        }
        return new RowMeta(newFields);
    }

    protected InnerRowIterator createIterator() {
        checkClosed();
        return new MyIter();
    }

    /**
     * Rows are built one per input row with no state carried between them, so each iterator is
     * independent of any other.
     */
    class MyIter extends InnerRowIterator {
        private Iterator<Row> inner;
        private RowMeta rowMeta;

        public MyIter() {
            this.inner = AddFieldsDataSet.this.getInput(0).innerIterator();
            rowMeta = AddFieldsDataSet.this.getRowMeta();
        }

        public boolean _hasNext() {
            return inner.hasNext();
        }

        public Row _next() {
            Row innerRow = inner.next();
            return new NewFieldsRow(rowMeta, innerRow, innerIndex, calcs);
        }
    }

    public void realClose() {}

}
