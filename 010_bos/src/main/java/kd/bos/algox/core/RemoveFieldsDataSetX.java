/*
 * Drops named columns from a source's schema, keeps the rest in their order, and rejects any name
 * the source lacks.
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

public class RemoveFieldsDataSetX extends AbstractDataSetX {
    private String[] fieldNames;

    public RemoveFieldsDataSetX(JobContext context, DataSetX source, String[] fieldNames) {
        super(context, source);
        this.fieldNames = fieldNames;
    }

    public String[] getRemoveFields() {
        return this.fieldNames;
    }

    /**
     * Example: a source [a, b, c] with [b] removed gives [a, c], while removing [b, d] throws and
     * names [d]. Duplicate names in the request collapse in the set.
     */
    @Override
    protected RowMeta createRowMeta() {
        RowMeta rowMeta = ((AbstractDataSetX)this.getSource()).getRowMeta();
        List<Field> fields = new ArrayList<>();
        Set<String> fieldsNameSet = new HashSet<>(this.fieldNames.length);
        for (String fieldName : this.fieldNames) {
            fieldsNameSet.add(fieldName);
        }

        // names left in the set after this loop were not found in the source
        for (Field field : rowMeta.getFields()) {
            String fieldName = field.getName();
            // remove returns true only on the first match, so if the source held a column name
            // twice, the second copy would be kept.
            if (!fieldsNameSet.remove(fieldName)) {
                fields.add(field);
            }
        }

        if (!fieldsNameSet.isEmpty()) {
            throw new AlgoException("the original DataSetX does not contain this fields " + fieldsNameSet.toString());
        } else {
            return new RowMeta(fields.toArray(new Field[0]));
        }
    }
}
