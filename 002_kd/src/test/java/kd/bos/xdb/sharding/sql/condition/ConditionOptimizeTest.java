/*
 * Parses a SELECT whose first parameter is an array for fid IN (?), runs the condition optimizer,
 * and compares what is left of that array, sorted, with an expected string. Each case holds the
 * extra condition, the IN values, one or two condition parameters and the result. A null fourth
 * column means the condition takes a single parameter.
 */
package kd.bos.xdb.sharding.sql.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * An IN list keeps only the values that the other conditions on its field let through.
 */
class ConditionOptimizeTest {

	@Test
	void inListKeepsTheValuesTheOtherConditionsAllow() throws Exception {
		// With BETWEEN 4 AND 6, only 5 of 1, 5 and 9 is in range; NOT BETWEEN keeps the other two.
		Object[][] cases = {
				{ "fid BETWEEN ? AND ?", new Object[] { 1, 5, 9 }, 4, 6, "[5]" },
				{ "fid NOT BETWEEN ? AND ?", new Object[] { 1, 5, 9 }, 4, 6, "[1, 9]" },
				{ "fid LIKE ?", new Object[] { "a1", "b1" }, "a%", null, "[a1]" },
				// '_' stands for exactly one character and '.' only for itself.
				{ "fid NOT LIKE ?", new Object[] { "ab", "axy", "a.y" }, "a._", null, "[ab, axy]" } };
		try (ExtContextThreadCloser closer = XDBTestSupport.setup().setupThread()) {
			for (Object[] c : cases) {
				String sql = "SELECT fid FROM t WHERE fid IN (?) AND " + c[0];
				// The IN array takes position 0 and the condition's values follow it.
				Object[] params = c[3] == null ? new Object[] { c[1], c[2] } : new Object[] { c[1], c[2], c[3] };
				StatementInfo si = SQLParser.parse3_resolveObject(SQLParser.parse1_stmt(sql), new SQLInfo(sql, params, true));
				((ConditionShardingSQL) si.shardingSQL()).optimize();
				// The result is read back from the statement's SQLInfo after optimize.
				Object[] in = (Object[]) si.getSQLInfo().getParams()[0];
				// The TreeSet sorts and drops duplicates, so the optimizer's output order does not
				// matter; the sql is the failure message.
				assertEquals(c[4], new TreeSet<>(Arrays.asList(in)).toString(), sql);
			}
		}
	}
}
