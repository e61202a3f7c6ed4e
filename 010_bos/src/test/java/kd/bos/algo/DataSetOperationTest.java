/*
 * Runs dataset operations (filter, select, computed fields, ordering, grouping, joins, union,
 * distinct, SQL text, balance fields) on two small in-memory datasets and compares the dumped
 * rows. orders() and custs() build fresh datasets for each use, dump() drains one into strings,
 * and every dataset is closed after each test.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Expressions in the engine's SQL dialect over datasets, and errors on bad ones.
 */
public class DataSetOperationTest {

    static final RowMeta ORDERS = RowMetaFactory.createRowMeta(new String[] {"id", "cust", "amount"},
            new DataType[] {DataType.IntegerType, DataType.StringType, DataType.IntegerType});

    static final RowMeta CUSTS = RowMetaFactory.createRowMeta(new String[] {"cid", "cname"},
            new DataType[] {DataType.StringType, DataType.StringType});

    @BeforeAll
    static void unmanagedThreads() {
        // Set once before any dataset is created, for every test in the class.
        System.setProperty("bos.checkThreadContext", "false");
    }

    @AfterEach
    void closeAll() {
        // Releases every dataset a test opened, including ones it did not read to the end.
        Algo.closeAllDataSet();
    }

    static DataSet orders() {
        // Customer x appears twice (ids 1 and 3), and customer z has no matching row in custs().
        return Algo.create("job2").createDataSet(new ArrayList<>(Arrays.asList(
                new Object[] {1, "x", 10}, new Object[] {2, "y", 20}, new Object[] {3, "x", 5},
                new Object[] {4, "z", 8})), ORDERS);
    }

    static DataSet custs() {
        return Algo.create("job2").createDataSet(new ArrayList<>(Arrays.asList(
                new Object[] {"x", "Xavier"}, new Object[] {"y", "Yan"}, new Object[] {"w", "Wu"})), CUSTS);
    }

    static List<String> dump(DataSet ds) {
        List<String> out = new ArrayList<>();
        // Reading consumes the dataset, so each DataSet can be dumped only once.
        for (Row r : (Iterable<Row>) ds::iterator) {
            out.add(Arrays.toString(((kd.bos.algo.dataset.AbstractRow) r).values()));
        }
        return out;
    }

    @Test
    void selectFilterAddFieldOrderTop() {
        // Trace: the filter keeps id 1 (10, x) and id 2 (20, y); twice becomes 21 and 41; 41 > 30
        // gives big and 21 gives small; descending order puts id 2 first.
        DataSet ds = orders().filter("amount >= 8 and cust <> 'z'")
                .select("id", "amount * 2 + 1 as twice", "cust")
                .addField("case when twice > 30 then 'big' else 'small' end", "size")
                .orderBy(new String[] {"twice desc"})
                .top(2);
        assertEquals(Arrays.asList("[2, 41, y, big]", "[1, 21, x, small]"), dump(ds));
    }

    @Test
    void groupByWithAggregates() {
        // Columns follow the call order: for x, sum 10+5=15, count 2, max id 3.
        DataSet ds = orders().groupBy(new String[] {"cust"}).sum("amount").count("cnt").max("id").finish()
                .orderBy(new String[] {"cust"});
        assertEquals(Arrays.asList("[x, 15, 2, 3]", "[y, 20, 1, 2]", "[z, 8, 1, 4]"), dump(ds));
    }

    @Test
    void joins() {
        // Inner join: z has no customer, so only ids 1, 2 and 3 remain.
        assertEquals(Arrays.asList("[1, Xavier]", "[2, Yan]", "[3, Xavier]"),
                dump(orders().join(custs()).on("cust", "cid").select(new String[] {"id"}, new String[] {"cname"})
                        .finish().orderBy(new String[] {"id"})));
        assertEquals(4, dump(orders().leftJoin(custs()).on("cust", "cid").select(new String[] {"id"},
                new String[] {"cname"}).finish()).size());
        // Right join: the three matching orders plus Wu with a null id, since w has no orders.
        List<String> right = dump(orders().rightJoin(custs()).on("cust", "cid")
                .select(new String[] {"id"}, new String[] {"cname"}).finish());
        assertEquals(4, right.size());
        assertTrue(right.contains("[null, Wu]"));
        // Full join: 3 matches + unmatched order z + unmatched customer w = 5 rows.
        assertEquals(5, dump(orders().fullJoin(custs()).on("cust", "cid")
                .select(new String[] {"id"}, new String[] {"cname"}).finish()).size());
    }

    @Test
    void unionAndDistinct() {
        // The union holds 8 cust values; distinct reduces them to x, y and z.
        DataSet ds = orders().select("cust").union(orders().select("cust")).distinct().orderBy(new String[] {"cust"});
        assertEquals(Arrays.asList("[x]", "[y]", "[z]"), dump(ds));
    }

    @Test
    void executeSqlQueries() {
        assertEquals(Arrays.asList("[2, 21]", "[1, 11]"),
                dump(orders().executeSql("select id, amount + 1 as a from t where amount > 8 order by id desc limit 2")));
        assertEquals(Arrays.asList("[x, 15]", "[y, 20]", "[z, 8]"),
                dump(orders().executeSql("select cust, sum(amount) as total from t group by cust order by cust")));
    }

    @Test
    void distinctSelectWithAliasOrExpression() {
        assertEquals(Arrays.asList("[x]", "[y]", "[z]"), dump(orders().select(true, "cust as c")));
        // amount * 0 is 0 for every row, so distinct on (cust, 0) still gives one row for each
        // customer.
        assertEquals(Arrays.asList("[x, 0]", "[y, 0]", "[z, 0]"), dump(orders().select(true, "cust", "amount * 0 as n")));
    }

    @Test
    void groupBySqlKeepsComputedColumnAndDistinct() {
        assertEquals(Arrays.asList("[x, 15, 1]", "[y, 20, 1]", "[z, 8, 1]"),
                dump(orders().executeSql("select cust, sum(amount) as total, 1 as one from t group by cust order by cust")));
        // Grouping by cust and id makes 4 groups; distinct on cust alone then leaves 3.
        assertEquals(3, dump(orders().executeSql("select distinct cust from t group by cust, id")).size());
    }

    @Test
    void integerWithDoubleKeepsFraction() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[] {"i", "d", "b"},
                new DataType[] {DataType.IntegerType, DataType.DoubleType, DataType.BigDecimalType});
        DataSet ds = Algo.create("job2").createDataSet(new ArrayList<>(Arrays.<Object[]>asList(
                new Object[] {1, 0.5, new BigDecimal("0.4")})), meta)
                .select("i + d as s", "i - d as m", "i / d as q", "i / b as r");
        // With i=1, d=0.5 and b=0.4: 1.5, 0.5, 1/0.5=2.0, and 1/0.4=2.5 as a decimal with 10
        // places.
        assertEquals(Arrays.asList("[1.5, 0.5, 2.0, 2.5000000000]"), dump(ds));
    }

    @Test
    void balanceRowsKeepOwnRunningTotal() {
        List<Row> rows = new ArrayList<>();
        // All rows are collected before any is read, so a single row object reused by the iterator
        // would show 43 in every position.
        orders().addBalanceField("amount", "bal").forEach(rows::add);
        List<Object> totals = new ArrayList<>();
        rows.forEach(r -> totals.add(r.get("bal")));
        // Running sums: 10, 10+20=30, 30+5=35, 35+8=43.
        assertEquals(Arrays.<Object>asList(10, 30, 35, 43), totals);
    }

    @Test
    void badExpressionsFail() {
        // The parse error may appear at filter or at the first hasNext; the lambda covers both.
        assertThrows(AlgoException.class, () -> orders().filter("amount >").hasNext());
        assertThrows(AlgoException.class, () -> orders().select("nosuch + 1 as n"));
        assertThrows(AlgoException.class, () -> orders().select("nofunc(amount) as n"));
    }
}
