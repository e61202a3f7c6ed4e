/*
 * Builds small AlgoX plans over in-memory inputs and commits them through the local job client,
 * then checks the rows a list output receives, the start and finish events a registered progress
 * listener records, async progress reaching 100 with a monitor entry, and the rejection of a plan
 * that has no output.
 */
package kd.bos.algox.flink.jobclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobProgressListener;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;

/**
 * An AlgoX plan of maps, reduces and joins committed through the local stand-in of the
 * cluster, with progress listeners and the job monitor.
 */
public class AlgoXJobTest {

    static final RowMeta ORDERS = RowMetaFactory.createRowMeta(new String[] {"id", "cust", "amount"},
            new DataType[] {DataType.IntegerType, DataType.StringType, DataType.IntegerType});

    static final RowMeta CUSTS = RowMetaFactory.createRowMeta(new String[] {"cid", "cname"},
            new DataType[] {DataType.StringType, DataType.StringType});

    static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static class Listener extends JobProgressListener {
        @Override
        protected void onStart(Object jobId, String title, String region) {
            events.add("start:" + title);
        }

        @Override
        protected void onFinished(Object jobId, String title, String region) {
            events.add("finished:" + title);
        }

        @Override
        protected void onFailed(Object jobId, String title, String region) {
            events.add("failed:" + title);
        }
    }

    static class RowsInput implements CustomizedInput {
        private static final long serialVersionUID = 1L;
        final RowMeta meta;
        final List<Object[]> rows;

        RowsInput(RowMeta meta, Object[]... rows) {
            this.meta = meta;
            this.rows = Arrays.asList(rows);
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public Iterator<Object[]> createIterator() {
            return rows.iterator();
        }

        @Override
        public void close() {
        }
    }

    static class ListOutput implements CustomizedOutput {
        private static final long serialVersionUID = 1L;
        final RowMeta meta;
        final List<String> rows = new ArrayList<>();

        ListOutput(RowMeta meta) {
            this.meta = meta;
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public boolean isSingleParallel() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void write(Object[] row) {
            rows.add(Arrays.toString(row));
        }

        @Override
        public void close() {
        }
    }

    @BeforeAll
    static void setUp() {
        System.setProperty("bos.checkThreadContext", "false");
        JobProgressListener.addImpl(Listener.class.getName());
    }

    @Test
    void mapReduceJoinPlanRunsLocally() {
        JobSession session = AlgoX.createSession("algox-test", "orders");
        DataSetX orders = session.fromInput(new RowsInput(ORDERS,
                new Object[] {1, "x", 10}, new Object[] {2, "y", 20}, new Object[] {3, "x", 5}));
        DataSetX custs = session.fromInput(new RowsInput(CUSTS,
                new Object[] {"x", "Xavier"}, new Object[] {"y", "Yan"}));

        DataSetX doubled = orders.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX row) {
                RowX r = row.copy();
                r.set(2, row.getInteger(2) * 2);
                return r;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return ORDERS;
            }
        });
        DataSetX totals = doubled.groupBy("cust").reduceGroup(new GroupReduceFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                String cust = null;
                int sum = 0;
                for (RowX r : rows) {
                    cust = r.getString(1);
                    sum += r.getInteger(2);
                }
                collector.collect(new RowX(new Object[] {cust, sum}));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return RowMetaFactory.createRowMeta(new String[] {"cust", "total"},
                        new DataType[] {DataType.StringType, DataType.IntegerType});
            }
        });
        DataSetX joined = totals.join(custs).on("cust", "cid").select(new String[] {"total"}, new String[] {"cname"})
                .orderBy("total");
        ListOutput out = new ListOutput(joined.getRowMeta());
        joined.output(out);
        session.commit(30, TimeUnit.SECONDS);

        // Amounts are doubled before grouping, so x gives 20+10=30 and y gives 40; each total is
        // joined to its customer name and ordered by total.
        assertEquals(Arrays.asList("[30, Xavier]", "[40, Yan]"), out.rows);
        // events is static and every test's jobs add to it through the listener, so this checks
        // containment, not equality.
        assertTrue(events.containsAll(Arrays.asList("start:orders", "finished:orders")));
    }

    @Test
    void asyncCommitReportsProgressAndMonitor() throws Exception {
        JobSession session = AlgoX.createSession("algox-async");
        DataSetX orders = session.fromInput(new RowsInput(ORDERS, new Object[] {1, "x", 10}));
        ListOutput out = new ListOutput(ORDERS);
        orders.filter("amount > 5").output(out);
        String[] state = new String[1];
        String jobId = session.asyncCommit(30, TimeUnit.SECONDS, new kd.bos.algox.AlgoXCallBack() {
            @Override
            public void onFinished() {
                state[0] = "done";
            }

            @Override
            public void onFailed(Exception e) {
                state[0] = "failed";
            }
        });
        for (int i = 0; i < 100 && JobSession.getJobProgress(jobId) < 100; i++) {
            Thread.sleep(50);
        }
        assertEquals(100, JobSession.getJobProgress(jobId));
        assertNotNull(AlgoXJobMonitorFactory.getAlgoXJobMonitor().query(jobId));
        assertEquals(1, out.rows.size());
    }

    @Test
    void planWithoutOutputIsRejected() {
        JobSession session = AlgoX.createSession("algox-empty");
        session.fromInput(new RowsInput(ORDERS));
        assertThrows(AlgoXException.class, () -> session.commit(5, TimeUnit.SECONDS));
    }
}
