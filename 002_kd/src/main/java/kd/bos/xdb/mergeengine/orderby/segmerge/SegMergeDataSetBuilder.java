/*
 * Drains a merging cursor into a DataSet built through Algo. When a plain limit applies, it keeps
 * at most offset plus length rows. It closes the cursor whether or not the build succeeds.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.SQLException;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.SelectFeature;

public class SegMergeDataSetBuilder {

    private RowMeta rowMeta;
    protected int length = Integer.MAX_VALUE;
    private SetsOrderBy setsOrderBy;
    private DataSet ds;

    public SegMergeDataSetBuilder(SetsOrderBy setsOrderBy, RowMeta rowMeta, SelectFeature sf) {
        this.setsOrderBy = setsOrderBy;
        this.rowMeta = rowMeta;
        // The cap applies only with a limit and without distinct or group by; e.g. offset 20 and
        // length 10 keep the first 30 merged rows.
        if (sf != null && sf.hasLimit() && !sf.hasDistinct() && !sf.hasGroupBy()) {
            length = sf.getOffset() + sf.getLength();
        }
    }

    public DataSet build() {
        try {
            String algoKey = getClass().toString();
            Algo algo = Algo.create(algoKey);
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            int i = 0;
            // i counts appended rows, so with length 30 exactly 30 rows are appended before the
            // loop stops.
            while (setsOrderBy.hasNext() && i++ < length) {
                builder.append(setsOrderBy.next());
            }
            ds = builder.build();
            return ds;
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        } finally {
            try {
                // Closing in finally releases the cursor's sources even when reading fails; close
                // errors are dropped.
                setsOrderBy.close();
            } catch (SQLException ignored) {}
        }
    }

    public void close() {
        // Nothing to release if build never produced a DataSet.
        if (ds != null) {
            ds.close();
        }
    }
}
