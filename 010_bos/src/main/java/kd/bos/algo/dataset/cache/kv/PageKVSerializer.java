/*
 * Keeps each row's value array in a list, and in toByte writes the whole list as one
 * Java-serialized object. toByte closes both streams, so each instance encodes one page only.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class PageKVSerializer implements KVSerializer<Row> {

    private ByteArrayOutputStream baos;

    private ObjectOutputStream oos;

    private List<Object[]> rowValues;

    public PageKVSerializer() {
        baos = new ByteArrayOutputStream();
        try {
            oos = new ObjectOutputStream(baos);
        } catch (Exception e) {
            throw new AlgoException(e);
        }
        // Initial capacity only; the list grows past 5000 rows.
        rowValues = new ArrayList<>(5000);
    }

    @Override
    public void serialize(Row row, RowMeta rowMeta) {
        // Only AbstractRow rows are accepted, since the cast fails otherwise. Encoding waits until
        // toByte.
        rowValues.add(((AbstractRow)row).values());
    }

    @Override
    public byte[] toByte() throws IOException {
        try {
            oos.writeObject(rowValues);
            oos.flush();
            return baos.toByteArray();
        }catch (IOException e) {
            throw new AlgoException(e);
        } finally {
            if (oos != null) {
                oos.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
    }
}
