/*
 * Checks how hints change the engine's routing for a table hashed on fid into three tables. setUp
 * binds a context, keeps the RequestContext it created, and builds the base table, prototype,
 * three sharding tables and config. hintsChooseTheShardingTables reads routing from the rewritten
 * SQL via tables. The PK test builds a second context under a threshold hint and reads the hint on
 * a pool thread. rc lets that pool thread carry the setUp request context.
 */
package kd.bos.xdb.hint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.temptable.pk.PKTempTableHint;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * A no-sharding or dialect hint runs the SQL as given; a sharding hint, set on the thread
 * or written as the SQL's head comment, routes a query without sharding values to the tables of
 * the hinted values; a PK temp table hint follows the context onto the parallel threads.
 */
class ShardingHintTest {

	private static final String T = "t_xdb_hint";

	private static ExtContext ctx;
	private static ExtContextThreadCloser closer;
	private static RequestContext rc;

	@BeforeAll
	static void setUp() throws Exception {
		ctx = XDBTestSupport.setup();
		// Captured after setup so the pool thread in the PK test can adopt the same request
		// context.
		rc = RequestContext.get();
		XDBConfig.get().setEnableSharding(true);
		closer = ctx.setupThread();
		for (String t : new String[] { T, T + "$ori", T + "$_", T + "$0", T + "$1", T + "$2" }) {
			XDBTestSupport.execute("/*dialect*/drop table if exists \"" + t + "\"");
		}
		XDBTestSupport.execute("CREATE TABLE " + T + " (fid BIGINT NOT NULL, fname VARCHAR(50), PRIMARY KEY (fid))");
		TableManager tm = XDBConfig.getTableManager();
		tm.createPrototypeTable(T);
		for (int i = 0; i < 3; i++) {
			tm.createShardingTable(T, i);
		}
		XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(T, T, T,
				new FieldDefine[] { new FieldDefine(T, "fid", FieldType.LONG) }, new HashModStrategy(3), null, null));
	}

	@AfterAll
	static void tearDown() {
		closer.close();
	}

	@Test
	void hintsChooseTheShardingTables() {
		ShardingEngine engine = ShardingEngineFactory.get();
		String sql = "SELECT fid FROM " + T + " WHERE fname = ?";
		// Both escape forms must come back unparsed (no statement info), unchanged and not marked
		// as sharding SQL.
		for (String given : new String[] { NoShardingHint.genNoShardingSQL(sql), HintConst.DIALECT + sql }) {
			ShardingResult sr = engine.sharding(given, new Object[] { "a" });
			assertNull(sr.getStatementInfo());
			assertEquals(given, sr.getSQLInfos()[0].getSql());
			assertFalse(sr.getSQLInfos()[0].isShardingSQL());
		}
		// Without a hint a fname-only filter has no sharding value, so all three tables are
		// queried.
		assertEquals(new TreeSet<>(Arrays.asList(T + "$0", T + "$1", T + "$2")), tables(engine.sharding(sql, new Object[] { "a" })));

		// One name: the index of value 4, hash modulo 3.
		Set<String> hinted = new TreeSet<>(Arrays.asList(T + "$" + HashCodeUtil.getHashCode(new Object[] { 4L }) % 3));
		HintCondition fid4 = new HintCondition("fid", FilterType.eq, 4L);
		// createAndSet binds the hint to the thread, and closing the try unbinds it.
		try (ShardingHintContext hint = ShardingHintContext.createAndSet(T, fid4)) {
			assertEquals(hinted, tables(engine.sharding(sql, new Object[] { "a" })));
		}
		// create builds the hint without binding it. Its string form, put at the head of the SQL,
		// routes as the bound hint did.
		String comment = ShardingHintContext.create(T, fid4).toShardingHintString();
		assertEquals(hinted, tables(engine.sharding(comment + sql, new Object[] { "a" })));
		// Nothing is left bound after the try block or the comment form.
		assertNull(ShardingHintContext.get());
	}

	@Test
	void pkTempTableHintFollowsTheContextToParallelThreads() throws Exception {
		ExtContext pctx;
		// The threshold hint is active only while the context is built. pctx keeps its value after
		// the try closes the hint.
		try (PKTempTableHint hint = PKTempTableHint.threshold(7)) {
			pctx = XDBTestSupport.setup();
		}
		try (ExtContextThreadCloser c = pctx.setupThread()) {
			kd.bos.xdb.ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
			// supplyAsync runs on a common-pool thread that has neither context. It sets rc and
			// the parallel context first, and clears them in finally so the pooled thread keeps
			// nothing.
			int threshold = CompletableFuture.supplyAsync(() -> {
				RequestContext.set(rc);
				pec.setup();
				try {
					return PKTempTableHint.get().getThreshold();
				} finally {
					pec.clear();
				}
			}).get();
			assertEquals(7, threshold);
			// The test thread is bound to pctx, yet has no hint once the try has closed it.
			assertNull(PKTempTableHint.get());
		}
	}

	private static Set<String> tables(ShardingResult sr) {
		Set<String> ret = new TreeSet<>();
		for (SQLInfo si : sr.getSQLInfos()) {
			// Greedy .* before FROM captures the token after the last FROM, e.g. SELECT fid FROM
			// `t$1` WHERE ... gives t$1 once backticks are removed.
			ret.add(si.getSql().replaceAll("(?s).*FROM\\s+(\\S+).*", "$1").replace("`", ""));
		}
		return ret;
	}
}
