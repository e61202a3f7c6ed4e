/*
 * Abstract row codec whose write and read both receive the RowMeta that describes the row; the
 * nested Factory picks the concrete serde.
 */
package kd.bos.algo.serde;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Binary codec of rows, for spill files and the dataset cache.
 */
public abstract class RowSerde {

    public abstract void write(RowMeta rowMeta, Row row, DataOutputStream out);

    public abstract Row read(RowMeta rowMeta, DataInputStream in);

    /**
     * Writes out anything the serde still buffers; nothing by default.
     */
    public void flush(DataOutputStream out) {
    }

    /**
     * The serde for a row meta.
     */
    public static class Factory {

        /**
         * Returns a new RawRowSerde on every call, whatever the row meta is.
         */
        public static RowSerde get(RowMeta rowMeta) {
            return new RawRowSerde();
        }
    }
}
