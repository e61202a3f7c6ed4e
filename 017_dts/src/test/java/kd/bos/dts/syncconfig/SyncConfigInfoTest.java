package kd.bos.dts.syncconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The field list a sync reads: the configured fields merged with the dynamic ones, or the
 * configured list alone when it stands for all fields.
 */
class SyncConfigInfoTest {

	@Test
	void dynamicFieldsMergeIntoAConfiguredListButNotIntoAnUnsetOne() {
		SyncConfigInfo info = new SyncConfigInfo();
		info.setConfiggedEntityfields("a,b");
		info.addDynFiled("c");
		assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList(info.getEntityfields().split(","))));

		// a row without an entity-fields value (all fields) that gets a dynamic field
		SyncConfigInfo unset = SyncConfigInfo.create(null);
		unset.addDynFiled("c");
		assertNull(unset.getEntityfields());
	}
}
