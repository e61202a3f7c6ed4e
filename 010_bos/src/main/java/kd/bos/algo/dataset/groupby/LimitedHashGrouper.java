/*
 * Groups rows by the values of the group calcs in a hash map store, folding each aggregate calc
 * into a per-group array through its Aggregator. Callers run build(limit) first; a true result
 * means all input was grouped. getIterator then yields one GroupByRow per group, ordered by group
 * key when asked. Unlike the count-distinct grouper, it reads groupCalcs.length directly, so it
 * needs non-null group calcs, and it gives null-typed groups no special keys.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.HashMapStore;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

/**基于哈希表进行分组，
 * 当分组的key数量超过限制时，build提前返回false。
 * */
public class LimitedHashGrouper {
    protected Iterator<Row> iter;
    protected Aggregator[] aggregators;
    protected boolean[] descs;
    protected RowMeta targetRowMeta;
    protected Calc[] groupCalcs;
    protected Calc[] aggCalcs;
    private HashMapStore<ArrayKey, Object[]> mapStore;

    public LimitedHashGrouper(
            Iterator<Row> iter, 
            Calc[] groupCalcs, boolean[] descs, Calc[] aggCalcs, 
            Aggregator[] aggregators, RowMeta targetRowMeta) {
        this.iter = iter;
        this.groupCalcs = groupCalcs;
        this.descs = descs;
        this.aggCalcs = aggCalcs;
        this.aggregators = aggregators;
        this.targetRowMeta = targetRowMeta;
    }

    /**
     * Closes any previous store first, discarding its groups. The size check comes before each
     * row, so false is returned only while rows remain after the key count has passed limit. The
     * input iterator keeps its position for any later call.
     */
    public boolean build(int limit) {
        if (mapStore != null) {
            mapStore.close();
        }
        // One column per group calc plus one per aggregate calc.
        mapStore = StoreFactory.createHashMapStore(
                groupCalcs.length + aggCalcs.length);
        while (iter.hasNext()) {
            if (mapStore.size() > limit) {
                return false;
            }
            Row row = iter.next();
            processRow(row);
        }
        return true;
    }

    private void processRow(Row row) {
        Object[] keys = new Object[groupCalcs.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = groupCalcs[i].execute(row, null);
        }

        ArrayKey gk = new ArrayKey(keys);
        Object[] aggValues = mapStore.get(gk);
        
        // A new key gets a fresh array whose slots start as null and take their first value
        // through appendValue before the array is stored. An existing key's array is updated in
        // place and not put back.
        if (aggValues == null) {
            aggValues = new Object[aggregators.length];
            for (int i = 0; i < aggregators.length; i++) {
                Object v = aggCalcs[i].execute(row, null);
                aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
            }
            mapStore.put(gk, aggValues);
        } else {
            for (int i = 0; i < aggregators.length; i++) {
                Object v = aggCalcs[i].execute(row, null);
                aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
            }
        }
    }

    /**
     * Copies all entries into a TreeMap ordered by ArrayKeyComparator using descs, then closes and
     * drops the store, so the TreeMap is the only holder of the groups.
     */
    private TreeMap sort() {
        TreeMap<ArrayKey, Object[]> tm = new TreeMap<ArrayKey, Object[]>(new ArrayKeyComparator(descs));
        Iterator<Map.Entry<ArrayKey, Object[]>> iter = mapStore.entryIterator();
        while (iter.hasNext()) {
            Map.Entry<ArrayKey, Object[]> entry = iter.next();
            tm.put(entry.getKey(), entry.getValue());
        }
        mapStore.close();
        mapStore = null;
        return tm;
    }

    /**
     * With sort true, groups come out in key order via sort(), which releases the store; otherwise
     * entries come in the store's own order.
     */
    public InnerRowIterator getIterator(boolean sort) {
        final Iterator<Map.Entry<ArrayKey, Object[]>> mapIter;
        if (sort) {
            mapIter = sort().entrySet().iterator();
        } else {
            mapIter = mapStore.entryIterator();
        }
        
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return mapIter.hasNext();
            }
            
            @Override
            public Row _next() {
                Map.Entry<ArrayKey, Object[]> entry = mapIter.next();
                return makeTargetRow(entry.getKey(), entry.getValue());
            }
        };
    }

    public void close() {
        if (mapStore != null) {
            mapStore.close();
            mapStore = null;
        }
    }
    
    /**
     * Overridable hook that turns a group key and its aggregate array into an output row built
     * against targetRowMeta.
     */
    protected Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
        return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
    }
}
