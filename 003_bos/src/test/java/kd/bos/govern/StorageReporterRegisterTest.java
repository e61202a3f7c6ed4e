/*
 * Tests the two reporter slots of StorageReporterRegister: the Kafka slot drops reports while
 * empty and can be filled and emptied again, while the ES slot keeps its reporter when given null.
 */
package kd.bos.govern;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StorageReporterRegisterTest {

	/**
	 * A minimal GovernPoJo; its empty map is never read by this test.
	 */
	static class Pojo extends GovernPoJo {
		@Override
		public Map<String, Object> data2map() {
			return new HashMap<>();
		}
	}

	static class Capture implements StorageReporter {
		final List<GovernPoJo> got = new ArrayList<>();

		@Override
		public void reporter(GovernPoJo... obj) {
			got.addAll(List.of(obj));
		}

		@Override
		public void reporter(GovernPoJo obj) {
			got.add(obj);
		}
	}

	@Test
	void slotsDropUntilFilledAndEsCannotBeUnset() {
		Pojo p = new Pojo();
		StorageReporterRegister.kafkaReporter(p); // empty slot: dropped without error
		Capture kafka = new Capture();
		StorageReporterRegister.setKafkaImpl(kafka);
		StorageReporterRegister.kafkaReporter(p, p);
		assertEquals(2, kafka.got.size());
		StorageReporterRegister.setKafkaImpl(null);
		StorageReporterRegister.kafkaReporter(p);
		// Still 2: after setKafkaImpl(null) the report is dropped instead of reaching the old
		// capture.
		assertEquals(2, kafka.got.size());

		Capture es = new Capture();
		StorageReporterRegister.setEsImpl(es);
		StorageReporterRegister.setEsImpl(null); // ignored
		StorageReporterRegister.esReporter(p);
		assertEquals(List.of(p), es.got);
	}
}
