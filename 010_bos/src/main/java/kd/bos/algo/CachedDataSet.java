/*
 * Handle to a DataSet stored under a cache id, read back by page as lists or iterators, or turned
 * back into a DataSet. The nested Builder appends rows and then build yields the handle.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface CachedDataSet {

    @SdkPublic
    public interface Builder {

        public void append(Row row);

        public void append(Iterator<Row> rows);

        public CachedDataSet build();
    }

    /**
     * 获取cachedId
     */
    public String getCacheId();

    /**
     * 获取RowCount
     */
    public int getRowCount();

    /**
     * 获取RowMeta
     */
    public RowMeta getRowMeta();

    public List<Row> getList(int pageIndex, int pageSize);

    public Iterator<Row> iterator(int pageIndex, int pageSize);

    /**
     * 关闭
     */
    public void close();

    /**
     * 获取对应的DataSet
     */
    public DataSet toDataSet(Algo algo, boolean close);

}
