/*
 * Groups input rows in a hash map store and folds each aggregate, including count-distinct ones,
 * into per-group values. build() consumes rows until the input ends or a limit is passed.
 * getIterator() or getMapIter() then read the groups out, optionally ordered by group key.
 * Count-distinct calcs report whether a value was already present, and processRow turns that into
 * 0 or 1 before the aggregator sees it. Once any count-distinct calc's tree reaches the configured
 * maximum size, build stops early.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.HashMapStore;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CountDistinctCalc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;
import kd.bos.algo.util.Constants;
import kd.bos.algo.util.ResultEnum;

/**基于哈希表进行分组（支持countdistinct），
 * 当分组的key数量超过限制或去重树超过最大容量时，build提前返回false。
 * */
class LimitedHashCountDistinctGrouper {
    private Iterator<Row> iter;
    private Aggregator[] aggregators;
    private boolean[] descs;
    private RowMeta targetRowMeta;
    private Calc[] groupCalcs;
    private Calc[] aggCalcs;
    private int treeMaxSize = AlgoConfiguration.COUNTDISTINCT_TRIE_MAXSIZE.getInt();
    private boolean overMaxSize;
    private boolean groupIsAllNulls;
    /**
     * Marks which aggregate positions hold a CountDistinctCalc; it runs parallel to aggCalcs and
     * is filled once in the constructor.
     */
    boolean[] isCountDistincts;
    private HashMapStore<ArrayKey, Object[]> mapStore;
    public LimitedHashCountDistinctGrouper(
            Iterator<Row> iter,
            FunctionParam param,
            RowMeta targetRowMeta,
            boolean groupIsAllNulls) {
        this.iter = iter;
        this.groupCalcs = param.getGroupCalcs();
        this.descs = param.getDescs();
        this.aggCalcs = param.getAggCalcs();
        this.aggregators = param.getAggregators();
        this.targetRowMeta = targetRowMeta;
        this.groupIsAllNulls = groupIsAllNulls;
        initIsCountDistinct();
    }

    private void initIsCountDistinct() {
    	isCountDistincts = new boolean[aggCalcs.length];
        for (int i = 0; i < aggCalcs.length; i++) {
        	if (aggCalcs[i] instanceof CountDistinctCalc) {
        		isCountDistincts[i] = true;
        	}
        }
	}

	/**
	 * Discards any earlier store, then reads rows. The test runs before each row, so false comes
	 * only when rows remain after the map has passed limit or a tree filled. With limit 100, a map
	 * that reaches 101 keys on the last row still returns true. The input iterator is not reset,
	 * so a later build starts with the unread rows.
	 */
	public boolean build(int limit) {
        if (mapStore != null) {
            mapStore.close();
        }
        // Store width is the number of group columns, taken as 0 when there are no group calcs,
        // plus the number of aggregates.
        mapStore = StoreFactory.createHashMapStore((groupCalcs == null ? 0 : groupCalcs.length) + aggCalcs.length);
        while (iter.hasNext()) {
            if (mapStore.size() > limit || overMaxSize) {
                return false;
            }
            Row row = iter.next();
            processRow(row);
        }
        return true;
    }

    private void processRow(Row row) {
        ArrayKey gk;
        // With no group calcs every row goes under one empty key. With all-NullType groups every
        // key slot is the string "null", which also yields a single group.
        if (groupCalcs == null) {
            gk = new ArrayKey(new Object[0]);
        } else {
            Object[] keys = new Object[groupCalcs.length];
            for (int i = 0; i < keys.length; i++) {
                if (groupIsAllNulls) {
                    keys[i] = "null";
                } else {
                    keys[i] = groupCalcs[i].execute(row, null);
                }
            }
            gk = new ArrayKey(keys);
        }
        
        Object[] aggValues = mapStore.get(gk);
        if (aggValues == null) {
            aggValues = new Object[aggregators.length];
            mapStore.put(gk, aggValues);
        }
        
        for (int i = 0; i < aggregators.length; i++) {
            Object value = aggCalcs[i].execute(row, null);
            // NOT_EXISTS becomes 1 and EXISTS becomes 0. When the calc's tree has reached
            // treeMaxSize, the value is forced to 1 and overMaxSize makes build return false
            // before the next row.
            if (isCountDistincts[i]) {
            	long trieTreeSize = ((CountDistinctCalc) aggCalcs[i]).getTrieTreeSize();
            	if (trieTreeSize >= treeMaxSize) {
        			overMaxSize = true;
        			value = Constants.ONE_LONG;
        		}
            	if (value == ResultEnum.NOT_EXISTS) {
            		value = Constants.ONE_LONG;
            	} else if (value == ResultEnum.EXISTS) {
            		value = Constants.ZERO_LONG;
            	}
            }
            aggValues[i] = aggregators[i].appendValue(aggValues[i], value);
        }
    }

    /**
     * Copies every entry into a TreeMap ordered by ArrayKeyComparator with the group directions,
     * then closes and drops the store. The TreeMap is then the only holder of the groups, and
     * close() has nothing left to release.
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

    public InnerRowIterator getIterator(boolean sort) {
        final Iterator<Map.Entry<ArrayKey, Object[]>> mapIter;
        // Sorting is skipped when there are no group calcs or all groups are null, because every
        // row then shares one key.
        if (sort && groupCalcs != null && !groupIsAllNulls) {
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
    
    /**
     * Makes the same sorted-or-unsorted choice as getIterator but returns the raw key and
     * aggregate-array entries instead of built rows.
     */
    public Iterator<Map.Entry<ArrayKey, Object[]>> getMapIter(boolean sort) {
    	final Iterator<Map.Entry<ArrayKey, Object[]>> mapIter;
        if (sort && groupCalcs != null && !groupIsAllNulls) {
            mapIter = sort().entrySet().iterator();
        } else {
            mapIter = mapStore.entryIterator();
        }
        return mapIter;
    }

    public void close() {
        if (mapStore != null) {
            mapStore.close();
            mapStore = null;
        }
    }
    
    protected Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
        return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
    }
}
