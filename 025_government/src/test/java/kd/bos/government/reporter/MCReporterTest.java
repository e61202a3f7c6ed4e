/*
 * Reports two metadata records with the same signature through MCReporter and reads the centre's
 * entry back, to show that only the first report is stored. The data server's URL goes into the
 * mc.server.url system property before the reporter is built. The property is cleared after each
 * test, so later code can't reach a stopped server.
 */
package kd.bos.government.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.government.GovTestEnv;
import kd.bos.trace.reporter.apicall.APIMetaData;
import stubs.mc.MCDataServer;

/**
 * MC: API metadata saved once per signature through the management centre's data API
 * (mc.server.url, here the data service stand-in of stubs).
 */
class MCReporterTest {

    private MCDataServer mc;

    @AfterEach
    void stop() {
        System.clearProperty("mc.server.url");
        mc.stop();
    }

    @Test
    void metadataIsSavedOnlyWhenTheCentreHasNoEntry() throws Exception {
        GovTestEnv.settings();
        mc = new MCDataServer(0);
        mc.start();
        System.setProperty("mc.server.url", mc.getUrl());

        MCReporter reporter = new MCReporter();
        reporter.reporter(meta("rpc"));
        // the centre holds the signature now: a second report leaves it as it is
        reporter.reporter(meta("http"));

        // Reads the shared signature's entry from the cluster-prefixed apiMetadata store; "rpc"
        // there means the "http" report changed nothing.
        Object saved = MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null,
                Map.of("DCID", GovTestEnv.CLUSTER + "apiMetadata", "key", "kd.order.OrderService.save"));
        assertEquals("rpc", JSON.parseObject((String) saved).getString("type"));
    }

    private static APIMetaData meta(String type) {
        APIMetaData meta = new APIMetaData();
        meta.setSignature("kd.order.OrderService.save");
        meta.setType(type);
        return meta;
    }
}
