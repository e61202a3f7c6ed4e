/*
 * Appends constant-valued columns after a source's columns. The schema is the source's fields
 * followed by the new ones, and the values are paired by index with those fields.
 */
package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class AddFieldsDataSetX  extends AbstractDataSetX {

    private Field[] fields;

    private Object[] values;

    public AddFieldsDataSetX(JobContext context, DataSetX source, Field[] fields, Object[] values) {
        super(context, source);

        this.fields = fields;

        this.values = values;
    }

    public Field[] getAddFields() {
        return this.fields;
    }

    public Object[] getValues() {
        return this.values;
    }

    /**
     * These checks run lazily here rather than in the constructor, so a length mismatch or name
     * clash shows up on the first getRowMeta call. Example: source [a, b] plus fields [c] gives
     * [a, b, c], while adding [b] throws because b already exists.
     */
    @Override
    protected RowMeta createRowMeta() {

        RowMeta rowMeta = ((AbstractDataSetX)this.getSource()).getRowMeta();

        if (this.fields.length != this.values.length) {
            throw new AlgoException("fields length (" + this.fields.length + ") must equals values length(" + this.values.length + ")");
        }

        List<Field> fieldList = new ArrayList<>(rowMeta.getFieldCount());
        Set<String> originalFieldNames = new HashSet<>(rowMeta.getFieldCount());

        for (Field field : rowMeta.getFields()) {
            fieldList.add(field);
            originalFieldNames.add(field.getName());
        }

        for (Field field : this.fields) {
            if (originalFieldNames.contains(field.getName())) {
                throw new AlgoException("the field already exists:" + field.getName());
            }

            fieldList.add(field);
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

}
