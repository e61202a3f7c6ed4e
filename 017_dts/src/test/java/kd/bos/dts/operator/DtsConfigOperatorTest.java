/*
 * Checks that the default DtsConfigOperator is the DtsConfigOperatorImpl extension and that its
 * isFullSync answer follows a GidCaution window opened and closed by hand. The caution is fetched
 * under a split key built with "fulltext", while isFullSync is asked with "quicksearch". The test
 * therefore expects the operator to map that business type onto the "fulltext" key. It ends by
 * counting the registered business types.
 */
package kd.bos.dts.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dts.DtsTestEnv;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;

/**
 * The public config operator comes from the registered extension, and isFullSync reads the
 * full-sync window of (entity, default destination type, region, mapping rule); the business types
 * come from the service registrations.
 */
class DtsConfigOperatorTest {

	@Test
	void defaultOperatorAnswersFullSyncOfTheRegionAndBusinessTypesAreRegistered() throws Exception {
		// Servers and context must be up before the factory is asked, since the operator and the
		// cautions read from them.
		DtsTestEnv.servers();
		DtsTestEnv.context();
		DtsConfigOperator op = DtsConfigOperatorFactory.getDefault();
		assertInstanceOf(DtsConfigOperatorImpl.class, op);

		GidCaution caution = GidCautionFactory.get(DtsUtils.getEntitySplitKey("bd_opt", "fulltext", "r1", "m1"));
		// Clears any window left open on the same key by an earlier run, so the first check starts
		// from false.
		caution.clearAll();
		assertFalse(op.isFullSync("bd_opt", "quicksearch", "r1", "m1"));
		caution.begin();
		assertTrue(op.isFullSync("bd_opt", "quicksearch", "r1", "m1"));
		// The same entity and rule in region r2 stays false: the region is part of the key, so one
		// region's window does not leak into another.
		assertFalse(op.isFullSync("bd_opt", "quicksearch", "r2", "m1"));
		caution.end();
		assertFalse(op.isFullSync("bd_opt", "quicksearch", "r1", "m1"));

		// Exactly four business types are expected, and "quicksearch" must resolve to the display
		// name given on the next line.
		assertEquals(4, DtsBusinessTypeFactory.getAll().size());
		assertEquals("快速搜索", DtsBusinessTypeFactory.getName("quicksearch"));
	}
}
