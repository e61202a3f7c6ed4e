/*
 * Decodes a page written by PageKVSerializer. The constructor reads the whole Java-serialized list
 * of value arrays at once, and deserialize wraps the array at the given index in a Row for
 * rowMeta, so rows can be read in any order. close has nothing to free.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

public class PageKVDeserializer implements KVDeserializer<Row> {

    private RowMeta rowMeta;
    private List<Object[]> rowValues;

    public PageKVDeserializer(RowMeta rowMeta, byte[] bytes) {
        this.rowMeta = rowMeta;

        try(InputStream in = new ByteArrayInputStream(bytes)) {
            try(ObjectInputStream ois = new ObjectInputStream(in)) {
                this.rowValues = (List<Object[]>)ois.readObject();
            }
        }catch (Exception e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public Row deserialize(int index) {
        return RowFactory.createRow(rowMeta, rowValues.get(index));
    }

    @Override
    public void close() {

    }
}
