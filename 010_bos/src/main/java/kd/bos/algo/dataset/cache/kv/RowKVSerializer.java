/*
 * Encodes each row with the shared RowSerde straight into an in-memory data stream, and returns
 * all the bytes in toByte.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

public class RowKVSerializer implements KVSerializer<Row> {

    private ByteArrayOutputStream baos;

    private DataOutputStream dout;

    private RowSerde rowSerde;

    public RowKVSerializer(RowSerde rowSerde) {
        this.baos = new ByteArrayOutputStream();
        this.dout = new DataOutputStream(baos);
        this.rowSerde = rowSerde;
    }

    @Override
    public void serialize(Row row, RowMeta rowMeta) {
        // This class adds no count or separator between rows, so reading relies on the row count
        // kept in the meta.
        rowSerde.write(rowMeta, row, dout);
    }

    /**
     * 将序列化的多条数据转变为byte
     * @return
     */
    @Override
    public byte[] toByte() throws IOException {
        try {
            // Flushes so buffered bytes reach baos. Both streams are closed afterwards, so one
            // serializer serves one page only.
            dout.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new AlgoException(e);
        } finally {
            if (dout != null) {
                dout.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
    }



}
