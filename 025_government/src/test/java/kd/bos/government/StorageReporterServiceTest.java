/*
 * Starts the storage reporter service against the embedded Elasticsearch and checks three effects.
 * The MC reporter is registered, a topology record sent through the register can be queried back
 * from Elasticsearch storage, and a thread named HistoricalDataClearService is running.
 */
package kd.bos.government;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.reporter.MCReporter;
import kd.bos.government.storage.StorageFactory;
import kd.bos.trace.reporter.topology.TopologyServiceData;

/**
 * The micro-kernel layer's StorageReporterService fills 003's registries and starts the clean-up.
 */
class StorageReporterServiceTest {

    @Test
    void startRegistersTheReportersAndStartsTheCleanUp() throws Exception {
        // Starting the server first sets gov.reporter.es.url before the service reads its
        // settings.
        GovTestEnv.es();
        StorageReporterService service = new StorageReporterService();
        service.start();
        assertTrue(service.isStarted());
        assertTrue(StorageReporterRegister.getMcImpl() instanceof MCReporter);

        long now = System.currentTimeMillis();
        TopologyServiceData data = new TopologyServiceData();
        data.setSrcServiceInstanceId("10.0.0.1:order");
        data.setDestServiceInstanceId("10.0.0.2:stock");
        data.setDestComponent("mservice");
        data.setTimestamp(now);
        data.setDurationMicros(1000L);
        StorageReporterRegister.esReporter(data);
        List<Map<String, Object>> rows = StorageFactory.getStorage(StorageType.ELASTICSEARCH)
                .queryServiceInstTopology(new Date(now - 60_000), new Date(now + 60_000), null);
        // Exactly one row is expected in the window of one minute either side of now, so the index
        // must hold only this test's record for that period.
        assertEquals(1, rows.size());
        assertEquals("10.0.0.1:order", rows.get(0).get("srcServiceInstanceId"));

        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "HistoricalDataClearService".equals(t.getName())));
    }
}
