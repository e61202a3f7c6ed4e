/*
 * Loads a data set into an in-memory map keyed by one column, and spills to a DataSet when memory
 * is short or a row limit is reached. Lookups read the map, toDataSet exposes all rows as a
 * DataSet, and a non-null resultDataSet marks the table as spilled.
 */
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.HashMapStore;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.store.mm.MMMapLimit;

public class SmartHashTable extends AbstractHashTable implements HashTable  {
    
    private RowMeta rowMeta;
    private HashMapStore<Object, Row> mapStore = null;
    private int keyIndex;
    private int maxMemRowCount;
    private DataSet resultDataSet;
    private int rowCount;
    
    public SmartHashTable(DataSet dataSet, int keyIndex, int maxMemRowCount) {
        this.keyIndex = keyIndex;
        this.maxMemRowCount = maxMemRowCount;
        this.rowMeta = dataSet.getRowMeta();
        
        build(dataSet);
    }
    
    private void build(DataSet dataSet) {
        int rowIndex = 0;
        DataSetBuilder builder = null;
        // If the memory-mapped store is already over its limit, no rows are kept in memory and
        // every row goes straight to the builder.
        if(!MMMapLimit.exceedLimit()) {
            mapStore = StoreFactory.createHashMapStore(dataSet.getRowMeta().getFieldCount());
        }else{
            builder = builder(rowMeta);
        }
        
        for(Row row : dataSet) {
            rowIndex++;
            if (builder != null) {
                builder.append(row);
                continue;
            }
            // With maxMemRowCount 3, rows 1 and 2 go into the map; row 3 triggers the spill, which
            // copies both map rows into the builder and closes the map, and then row 3 and all
            // later rows are appended directly.
            if(rowIndex == maxMemRowCount){//大于一定行数，直接输出到临时存储，不再内存
                //到最大值了
                builder = builder(rowMeta);
                builder.append(row);
                continue;
            }
            mapStore.put(row.get(keyIndex), ((AbstractRow)row).persist());// mapStore 不能长期占用引用
        }
        
        if (builder != null) {
            resultDataSet = builder.build();
        }
        // Counts all rows read, whether kept in memory or spilled.
        rowCount = rowIndex;
    }
    
    /**
     * Moves any rows already held in the map into the new builder, so the resulting DataSet
     * contains every row read.
     */
    private DataSetBuilder builder(RowMeta rowMeta) {
        Algo algo = Algo.create("algo.hashjoin");
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        if (mapStore != null) {
            for(Row r : mapStore.values()) {
                builder.append(r);
            }
            mapStore.close();
        }
        return builder;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Row lookup(Object key) {
        return mapStore.get(key);
    }

    @Override
    public void close() {
        if (resultDataSet != null) {
            resultDataSet.close();
        }
        if(mapStore != null)
            mapStore.close();
    }

    @Override
    public DataSet toDataSet() {
        // For an in-memory table, this copies the map rows into a new DataSet, closes the map and
        // caches the result, after which exceedMemory reports true.
        if(resultDataSet != null){
            return resultDataSet;
        }else{
            DataSetBuilder builder = builder(rowMeta);
            resultDataSet = builder.build();
            return resultDataSet;
        }
    }

    @Override
    public boolean exceedMemory() {
        return resultDataSet!= null;
    }

    @Override
    public String getKeyField() {
        return rowMeta.getFieldAlias(keyIndex);
    }
    
    public int getRowCount() {
        return rowCount;
    }
}
