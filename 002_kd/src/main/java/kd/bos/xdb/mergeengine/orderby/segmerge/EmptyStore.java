/*
 * Supplies a Store with no rows whose methods do nothing, used as the end-of-input sentinel that
 * OrderBySegMergeSet puts into its store queue and detects by reference identity.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;

/**
 * 生成一个空的Store
 * 主要用于中止队列和归并线程,防止线程阻塞
 */
public class EmptyStore implements Store {

    public EmptyStore() {
    }

    @Override
    public Iterator<Row> getRowIterator() {
        return null;
    }

    public void write(Iterator<Row> iterator) {

    }

    @Override
    public void write(Row row) {

    }

    public Store copy() {
        return null;
    }

    @Override
    public void close() {

    }

    public RowMeta getRowMeta() {
        return null;
    }

    public int size() {
        return 0;
    }

    public boolean isStandalone() {
        return false;
    }

    public boolean isCopyable() {
        return false;
    }
}
