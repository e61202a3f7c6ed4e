/*
 * Appends one or more columns typed NullType to an input data set without computing anything. The
 * new fields are built once from the aliases, and the target row meta is the input fields followed
 * by them in the order given. Each output row wraps its input row in an AddNullFieldRow together
 * with the widened row meta.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AddNullFieldRow;
import kd.bos.algo.dataset.InnerRowIterator;

public class AddNullFieldDataSet extends AbstractDataSet {
    private String[] aliases;
    private Field[] newFields;
    /**
     * Every added field takes this one type, since no expression exists to supply a type.
     */
    private DataType dataType = DataType.NullType;

    public AddNullFieldDataSet(AbstractDataSet inner, String... aliases) {
        super("AddNull", inner);
        this.aliases = aliases;
        init();
    }

    /**
     * With no aliases the array is empty and the target row meta simply repeats the input fields.
     */
    private void init() {
        newFields = new Field[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            newFields[i] = new Field(aliases[i], dataType);
        }
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        RowMeta rowMeta = getInput(0).getRowMeta();
        Field[] fields = rowMeta.getFields();
        Field[] allFields = new Field[fields.length + newFields.length];
        System.arraycopy(fields, 0, allFields, 0, fields.length);
        for (int i = 0; i < newFields.length; i++) {
            allFields[fields.length + i] = newFields[i];
        }
        return new RowMeta(allFields);
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        return new MyIter();
    }

    private class MyIter extends InnerRowIterator {
        private Iterator<Row> inner;
        private RowMeta rowMeta;

        public MyIter() {
            this.inner = AddNullFieldDataSet.this.getInput(0).innerIterator();
            rowMeta = AddNullFieldDataSet.this.getRowMeta();
        }

        @Override
        public boolean _hasNext() {
            return this.inner.hasNext();
        }

        @Override
        public Row _next() {
            Row innerRow = inner.next();
            return new AddNullFieldRow(rowMeta, innerRow);
        }
    }

    @Override
    public void realClose() {
    }
}
