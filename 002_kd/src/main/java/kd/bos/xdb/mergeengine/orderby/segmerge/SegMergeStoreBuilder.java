/*
 * Drains a merging cursor into a standalone Store of persisted rows shaped by rowMeta. When a
 * plain limit applies, it keeps at most offset plus length rows. It closes the cursor whether or
 * not the build succeeds.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.SQLException;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.SelectFeature;

public class SegMergeStoreBuilder {

    private RowMeta rowMeta;
    private int length = Integer.MAX_VALUE;
    private SetsOrderBy setsOrderBy;
    private Store store;

    public SegMergeStoreBuilder(SetsOrderBy setsOrderBy, RowMeta rowMeta, SelectFeature sf) {
        this.setsOrderBy = setsOrderBy;
        this.rowMeta = rowMeta;
        if (sf != null && sf.hasLimit() && !sf.hasDistinct() && !sf.hasGroupBy()) {
            // Used only with a limit and without distinct or group by; e.g. offset 20 and length
            // 10 cap the store at 30 rows.
            length = sf.getOffset() + sf.getLength();
        }
    }

    public Store build() {
        try {
            int i = 0;
            store = StoreFactory.createStandaloneDataSetBackStore(rowMeta);
            while (setsOrderBy.hasNext() && i++ < length) {
                store.write(RowFactory.createPersistedRow(rowMeta, setsOrderBy.next(), false));
            }
            return store;
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        } finally {
            try {
                // Releases the cursor's sources even when writing fails; close errors are dropped.
                setsOrderBy.close();
            } catch (SQLException ignored) {}
        }
    }

    public void close() {
        // Nothing to release if build never created a store.
        if (store != null) {
            store.close();
        }
    }
}
