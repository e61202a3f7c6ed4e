/*
 * Plan node that records the key fields whose hash partitions the rows; partitioning moves rows
 * but keeps columns, so the row meta is the source's.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * Rows partitioned by the hash of the given fields.
 */
public class PartitionByHashDataSetX extends AbstractDataSetX {

    private final String[] fields;

    public PartitionByHashDataSetX(JobContext context, DataSetX source, String[] fields) {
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
