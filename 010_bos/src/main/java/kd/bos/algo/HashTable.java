/*
 * Hash table handle for hash joins; it exposes its row layout and a close method.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * 封装好的 HashTable，简单使用即可
 */
@SdkPublic
public interface HashTable {

    RowMeta getRowMeta();

    void close();
}
