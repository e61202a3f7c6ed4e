/*
 * Checks that the same three rows read back identically from four kinds of source: a row list, an
 * iterator, a CustomizedInput and a JDBC CachedRowSet. Each dataset is flattened by read into
 * "id:name:amount" strings and compared with one expected list. The last two sources are sorted by
 * id before comparing, and datasets are closed after every test.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Datasets from rows, from an iterator, from a customized input and from a JDBC result set.
 */
public class CreateDataSetTest {

    /**
     * The three columns every source here must yield; the JDBC metadata below is built with the
     * same names.
     */
    static final RowMeta META = RowMetaFactory.createRowMeta(new String[] {"id", "name", "amount"},
            new DataType[] {DataType.IntegerType, DataType.StringType, DataType.BigDecimalType});

    @BeforeAll
    static void unmanagedThreads() {
        // Set once before any test, so it is in place before the first Algo is created.
        System.setProperty("bos.checkThreadContext", "false");
    }

    @AfterEach
    void closeAll() {
        // Calls Algo.closeAllDataSet after every test, so no test depends on datasets another one
        // left open.
        Algo.closeAllDataSet();
    }

    static List<Object[]> rows() {
        // A new list of new arrays on each call, so every dataset gets rows of its own; row 2 has
        // a null amount.
        return new ArrayList<>(Arrays.asList(
                new Object[] {1, "a", new BigDecimal("10.5")},
                new Object[] {2, "b", null},
                new Object[] {3, "c", new BigDecimal("7")}));
    }

    static List<String> read(DataSet ds) {
        List<String> out = new ArrayList<>();
        // Casting the method reference to Iterable lets for-each walk ds.iterator(); a null amount
        // concatenates as "null", giving "2:b:null".
        for (Row r : (Iterable<Row>) ds::iterator) {
            out.add(r.getInteger("id") + ":" + r.getString("name") + ":" + r.getBigDecimal("amount"));
        }
        return out;
    }

    @Test
    void fromCollectionResultSetAndIterator() throws Exception {
        Algo algo = Algo.create("job1");
        List<String> expected = Arrays.asList("1:a:10.5", "2:b:null", "3:c:7");
        assertEquals(expected, read(algo.createDataSet(rows(), META)));
        assertEquals(expected, read(algo.createDataSet(rows().iterator(), META)));
        CustomizedInput input = new CustomizedInput() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getRowMeta() {
                return META;
            }

            @Override
            public java.util.Iterator<Object[]> createIterator() {
                return rows().iterator();
            }

            @Override
            public void close() {
            }
        };
        // Sorted by id, so the assertion does not depend on the order this source yields rows.
        assertEquals(expected, read(algo.createDataSet(input).orderBy(new String[] {"id"})));

        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        // JDBC column indexes are 1-based, hence i + 1 below.
        md.setColumnCount(3);
        String[] names = {"id", "name", "amount"};
        int[] types = {Types.INTEGER, Types.VARCHAR, Types.DECIMAL};
        for (int i = 0; i < 3; i++) {
            md.setColumnName(i + 1, names[i]);
            md.setColumnLabel(i + 1, names[i]);
            md.setColumnType(i + 1, types[i]);
            md.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
        }
        rs.setMetaData(md);
        for (Object[] r : rows()) {
            // Each row is built in the insert row and stored by insertRow, then the cursor goes
            // back to the current row.
            rs.moveToInsertRow();
            rs.updateInt(1, (Integer) r[0]);
            rs.updateString(2, (String) r[1]);
            if (r[2] == null) {
                // Row 2's null amount is stored as SQL NULL, so it must come back as "2:b:null".
                rs.updateNull(3);
            } else {
                rs.updateBigDecimal(3, (BigDecimal) r[2]);
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        // Rewinds the cursor, so createDataSet starts reading from the first inserted row.
        rs.beforeFirst();
        DataSet fromRs = algo.createDataSet(rs);
        // The dataset's meta comes from the result set, so all three columns must appear.
        assertEquals(3, fromRs.getRowMeta().getFieldCount());
        assertEquals(expected, read(fromRs.orderBy(new String[] {"id"})));
    }
}
