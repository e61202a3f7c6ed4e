/*
 * Checks that rows written to spill writers can be read back, and that orderBy over more rows than
 * the shrunken memory settings hold still returns every row in order. The class settings cut the
 * buffer sizes and point temporary files to a directory of its own before any dataset or writer is
 * made; each test closes what it opened.
 */
package kd.bos.algo.dataset.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;

/**
 * Rows beyond the memory budget spill to disk, and ordering merges sorted runs.
 */
public class SpillAndSortTest {

    static final RowMeta META = RowMetaFactory.createRowMeta(new String[] {"k", "s"},
            new DataType[] {DataType.IntegerType, DataType.StringType});

    static File tmp;

    @BeforeAll
    static void smallMemory() throws Exception {
        System.setProperty("bos.checkThreadContext", "false");
        tmp = new File(System.getProperty("java.io.tmpdir"), "algo-spill-test");
        System.setProperty("algo.io.tmp.dirs", tmp.getPath());
        // These low sizes, set before any writer or dataset exists, make the row counts below go
        // past the in-memory buffers.
        System.setProperty("algo.memory.spill.buffer.size", "4096");
        System.setProperty("algo.memory.buffer.pagesize", "1024");
        System.setProperty("algo.sort.sortmerge.buffer.size", "100");
        System.setProperty("algo.sort.sortmerge.merge.threshold", "4");
        System.setProperty("algo.sort.sortmerge.merge.unit", "3");
    }

    @AfterEach
    void closeAll() {
        Algo.closeAllDataSet();
    }

    @Test
    void spillWriterReadsBackFromDiskTwice() {
        SpillWriter writer = SpillWriterFactory.createAsynSpill(META);
        try {
            for (int i = 0; i < 3000; i++) {
                // Every seventh row carries a null string, so nulls must survive the round trip
                // through disk.
                writer.writeRow(RowFactory.createRow(META, new Object[] {i, i % 7 == 0 ? null : "row-" + i}));
            }
            // The end marker is written before any iterator is taken.
            writer.writeEof();
            Iterator<Row> first = writer.iterator();
            // The two iterators are read in lockstep, which shows that each one reads the spilled
            // data independently.
            Iterator<Row> second = writer.iterator();
            for (int i = 0; i < 3000; i++) {
                Row a = first.next();
                Row b = second.next();
                assertEquals(i, a.getInteger(0));
                assertEquals(i % 7 == 0 ? null : "row-" + i, a.getString(1));
                assertEquals(i, b.getInteger(0));
            }
            assertTrue(!first.hasNext() && !second.hasNext());
            assertEquals(3000, writer.size());
        } finally {
            writer.close();
        }
    }

    @Test
    void localStorageSpillCountsAndClosesBeforeReading() {
        // Only the row count is checked; the writer is closed without being read.
        SpillWriter writer = SpillWriterFactory.createLocalStorageSpill(META);
        for (int i = 0; i < 5; i++) {
            writer.writeRow(RowFactory.createRow(META, new Object[] {i, "row-" + i}));
        }
        assertEquals(5, writer.size());
        writer.close();
    }

    @Test
    void orderByMergesSpilledRuns() {
        // Fixed seed for repeatable input; keys can repeat, which is why the check below is k <=
        // last and not k < last.
        Random random = new Random(7);
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < 2500; i++) {
            rows.add(new Object[] {random.nextInt(100000), "v" + i});
        }
        DataSet ds = Algo.create("job3").createDataSet(rows, META).orderBy(new String[] {"k desc"});
        int count = 0;
        // Starting at the maximum int lets the first key pass the ordering check.
        int last = Integer.MAX_VALUE;
        while (ds.hasNext()) {
            int k = ds.next().getInteger("k");
            assertTrue(k <= last);
            last = k;
            count++;
        }
        assertEquals(2500, count);
    }
}
