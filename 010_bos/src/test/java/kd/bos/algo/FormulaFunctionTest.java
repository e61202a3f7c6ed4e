/*
 * Checks that the Excel-style functions of FunDef can be called inside dataset select expressions.
 * One row holding "kingdee" and 15 March 2024 goes through eight expressions, and each output
 * column is compared with a value worked out from those inputs; datasets are closed after the
 * test.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Excel-formula functions registered as the expressions' function factory.
 */
public class FormulaFunctionTest {

    @BeforeAll
    static void unmanagedThreads() {
        System.setProperty("bos.checkThreadContext", "false");
    }

    @AfterEach
    void closeAll() {
        Algo.closeAllDataSet();
    }

    @Test
    void formulaFunctionsInSelect() throws Exception {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[] {"name", "d"},
                new DataType[] {DataType.StringType, DataType.DateType});
        // Parsed as midnight of 15 March 2024 in the default time zone.
        Date d = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15");
        // Every expression reads the same single row: name is "kingdee" (7 characters) and d is
        // 2024-03-15.
        DataSet ds = Algo.create("job5").createDataSet(new ArrayList<>(Arrays.<Object[]>asList(
                new Object[] {"kingdee", d})), meta)
                .select("year(d) as y", "month(d) as m", "day(d) as dd", "substr(name, 2, 3) as s",
                        "left(name, 4) as l", "right(name, 3) as r", "len(name) as n",
                        "to_char(dateadd(d, 20), 'yyyy-MM-dd') as later");
        Row row = ds.next();
        assertEquals(2024, row.get("y"));
        // Calendar's 0-based March (2) plus 1 gives 3.
        assertEquals(3, row.get("m"));
        assertEquals(15, row.get("dd"));
        // substr starts at 1-based position 2 and takes 3 characters, giving "ing"; left 4 gives
        // "king" and right 3 gives "dee".
        assertEquals("ing", row.get("s"));
        assertEquals("king", row.get("l"));
        assertEquals("dee", row.get("r"));
        assertEquals(7, row.get("n"));
        // 15 March plus 20 days runs past March's 31 days to 4 April, formatted as yyyy-MM-dd.
        assertEquals("2024-04-04", row.get("later"));
    }
}
