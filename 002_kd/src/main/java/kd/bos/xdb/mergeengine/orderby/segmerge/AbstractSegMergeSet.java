/*
 * Provides the shared machinery for order-by merging of many SQL results in segments: configured
 * sizes, a positional row layout taken from the result metadata, a queue of intermediate stores
 * and a recursive reduction of sorted stores. Subclasses supply storesOrderBy, which wraps a group
 * of stores in a merging cursor. merge splits the stores into groups of perStoreSize, turns each
 * group into one sorted Store, either serially or on SegMergeThreadPools, and repeats until at
 * most perStoreSize stores remain. Once setsOrderBy is assigned, the row accessors and close
 * delegate to it, so it must be set before get or close is called.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

public abstract class AbstractSegMergeSet extends AbstractMergeSet implements XDBLogable {

    /**
     * Statement-count threshold at or below which the subclass merges live result sets directly
     * instead of building segment stores.
     */
    protected final int streamSize;
    /**
     * Number of result sets merged into one segment store.
     */
    protected final int perSegSize;
    /**
     * Maximum number of stores merged at once; merge keeps reducing until at most this many
     * remain.
     */
    protected final int perStoreSize;

    protected ExecutionLazyResultSet executionLazyResultSet;

    protected ResultSetMetaData md;

    protected RowMeta rowMeta;

    protected static final String ALIAS_PREFIX = "segmerge_";

    /**
     * Filled by getRowMeta with the 1-based column index mapped to its positional alias, e.g.
     * column 1 maps to segmerge_0.
     */
    protected Map<Integer, String> dataSetColAliasMap = new HashMap<>(16);

    /**
     * 一个空的Store
     * 主要用于中止队列和归并线程,防止线程阻塞
     */
    protected static final EmptyStore EOF_STORE = new EmptyStore();

    /**
     * Hand-off of segment stores from the producing thread to the background merge task; EOF_STORE
     * ends the hand-off.
     */
    protected final BlockingQueue<Store> storeQueue = new LinkedBlockingQueue<>();

    protected SetsOrderBy setsOrderBy;

    public AbstractSegMergeSet() {
        this.streamSize = XDBConfig.getMergeStreamParallelSize();
        this.perSegSize = XDBConfig.getMergePerSegSize();
        this.perStoreSize = XDBConfig.getMergePerStoreSize();
    }

    protected Store[] merge(Store[] stores) throws SQLException {
        // Recursion stops here, because a final cursor merges at most perStoreSize stores.
        if (stores.length <= perStoreSize) {
            return stores;
        }
        List<Store[]> splitList = split(stores, perStoreSize);
        // Example with perStoreSize 4 and 10 stores: groups of 4, 4 and 2 yield 3 merged stores,
        // and the recursive call returns them because 3 is at most 4.
        return merge(XDBConfig.isMergeSegParallelExecute() ? asyncMerge(splitList) : syncMerge(splitList));
    }

    private Store[] syncMerge(List<Store[]> storeArrayList) {
        Store[] segMerges = new Store[storeArrayList.size()];
        int i = 0;
        for (Store[] storeArray : storeArrayList) {
            // Each builder drains its group's merging cursor into one sorted store and closes that
            // cursor.
            segMerges[i++] = new SegMergeStoreBuilder(storesOrderBy(storeArray), rowMeta, sf).build();
        }
        return segMerges;
    }

    private Store[] asyncMerge(List<Store[]> storeArrayList) throws SQLException {
        List<Future<Store>> listFS = new ArrayList<>(storeArrayList.size());
        for (Store[] storeArray : storeArrayList) {
            // Each group is merged on a pool thread; the futures keep submission order, so
            // segMerges lines up with the groups.
            listFS.add(SegMergeThreadPools.submit(() ->
                new SegMergeStoreBuilder(storesOrderBy(storeArray), rowMeta, sf).build()));
        }
        Store[] segMerges = new Store[storeArrayList.size()];
        int i = 0;
        for (Future<Store> f : listFS) {
            try {
                // Blocks until the group is merged; the first failure is logged and rethrown as
                // SQLException.
                segMerges[i++] = f.get();
            } catch (Exception e) {
                log.error("XDB OrderBySegMerge error: " + e.getMessage(), e);
                throw ExceptionUtil.as(SQLException.class, e);
            }
        }
        return segMerges;
    }

    protected abstract SetsOrderBy storesOrderBy(Store[] stores);

    /**
     * Chunks consecutive entries into arrays of n, e.g. 10 items with n 4 give sizes 4, 4 and 2.
     * At or below n, the input array itself is returned in a singleton list.
     */
    protected List<DataSet[]> split(DataSet[] dataSets, int n) {
        if (dataSets.length <= n) {
            return Collections.singletonList(dataSets);
        }
        int length = dataSets.length;
        List<DataSet[]> ret = new ArrayList<>(length / n + 1);
        List<DataSet> list = new ArrayList<>(n);
        for (int i = 0; i < length; i++) {
            // An index that is a multiple of n starts a new chunk, so the previous full chunk is
            // flushed first; index 0 is excluded because nothing has been collected yet.
            if (i % n == 0 && i != 0) {
                ret.add(list.toArray(new DataSet[n]));
                list.clear();
            }
            list.add(dataSets[i]);
        }
        if (!list.isEmpty()) {
            ret.add(list.toArray(new DataSet[list.size()]));
        }
        return ret;
    }

    /**
     * Same chunking as the DataSet overload, applied to stores.
     */
    protected List<Store[]> split(Store[] stores, int n) {
        if (stores.length <= n) {
            return Collections.singletonList(stores);
        }
        int length = stores.length;
        List<Store[]> ret = new ArrayList<>(length / n + 1);
        List<Store> list = new ArrayList<>(n);
        for (int i = 0; i < length; i++) {
            if (i % n == 0 && i != 0) {
                ret.add(list.toArray(new Store[n]));
                list.clear();
            }
            list.add(stores[i]);
        }
        if (!list.isEmpty()) {
            ret.add(list.toArray(new Store[list.size()]));
        }
        return ret;
    }

    @Override
    public void close() throws SQLException {
        setsOrderBy.close();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return ObjectConverter.convert(setsOrderBy.get(columnIndex), type);
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // The map holds 1-based positions under lower-cased names; subtracting 1 gives the
        // zero-based index that setsOrderBy expects. A name that is missing from the map makes the
        // unboxing throw.
        int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase()).intValue();
        return get(columnIndex - 1, type);
    }

    protected RowMeta getRowMeta() {
        try {
            ResultSetMetaData meta = executionLazyResultSet.getResultSet().getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                int sqlType = meta.getColumnType(i + 1);
                // Names are positional, so result columns with the same label still get distinct
                // fields.
                String alais = ALIAS_PREFIX + i;
                dataSetColAliasMap.put(i + 1, ALIAS_PREFIX + i);
                fields[i] = new Field(alais, DataType.fromSqlType(sqlType), true);
            }
            return new RowMeta(fields);
        } catch (SQLException e) {
            throw new AlgoException(e);
        }
    }
}
