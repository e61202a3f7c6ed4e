/*
 * Collects the rows of one page and turns them into one byte array, stored under a single key.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.IOException;

import kd.bos.algo.RowMeta;

public interface KVSerializer<T> {

    /**
     * 序列化一条数据
     * @param row
     * @param rowMeta
     */
    void serialize(T row, RowMeta rowMeta);

    /**
     * 序列化的所有了数据转变为byte
     * @return
     */
    byte[] toByte() throws IOException;

}
