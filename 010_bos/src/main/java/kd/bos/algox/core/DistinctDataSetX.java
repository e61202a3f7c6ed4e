/*
 * Plan node that only records the fields deciding duplicates; dropping duplicate rows removes no
 * columns, so its row meta is the source's, unchanged.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * Rows distinct on the given fields (all fields when none).
 */
public class DistinctDataSetX extends AbstractDataSetX {

    private final String[] fields;

    public DistinctDataSetX(JobContext context, DataSetX source, String[] fields) {
        super(context, source);
        this.fields = fields;
    }

    public String[] getFields() {
        return fields;
    }

    @Override
    protected RowMeta createRowMeta() {
        return getSource().getRowMeta();
    }
}
