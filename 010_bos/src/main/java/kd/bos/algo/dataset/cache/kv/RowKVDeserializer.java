/*
 * Reads rows one after another from a page written by RowKVSerializer. It uses the given RowSerde,
 * or one built from rowMeta when none is passed.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

public class RowKVDeserializer implements KVDeserializer<Row> {

    private RowSerde rowSerde;

    private RowMeta rowMeta;

    private DataInputStream dis;

    public RowKVDeserializer(RowMeta rowMeta, RowSerde rowSerde, byte[] bytes) {
        if (rowSerde == null) {
            this.rowSerde = RowSerde.Factory.get(rowMeta);
        } else {
            this.rowSerde = rowSerde;
        }
        this.rowMeta = rowMeta;
        InputStream in = new ByteArrayInputStream(bytes);
        this.dis = new DataInputStream(in);
    }

    @Override
    public Row deserialize(int index) {
        // index is ignored. Each call decodes the next row in the stream, so callers must read
        // from the page start in order, as getList does.
        return rowSerde.read(rowMeta, dis);
    }

    @Override
    public void close() {
        // Close errors are ignored; a byte-array stream holds nothing to release.
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
                // ignore;
            }
        }
    }
}
