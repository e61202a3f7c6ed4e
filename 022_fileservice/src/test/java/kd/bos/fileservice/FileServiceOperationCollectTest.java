/*
 * Checks that exactly one CbsOperationCollectService is registered through ServiceLoader and that
 * it reports the FileService scene. It also checks that the reported data follows the
 * attachmentServer.fileStorage.className property: the built-in AttachmentFileService when the
 * property is unset, and the named class otherwise.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;

class FileServiceOperationCollectTest {

    @AfterEach
    void tearDown() {
        // Clearing the property after each test keeps a configured storage class from leaking into
        // other tests in the same JVM.
        System.clearProperty("attachmentServer.fileStorage.className");
    }

    private static CollectInfo collect() {
        List<CollectInfo> infos = new ArrayList<>();
        for (CbsOperationCollectService service : ServiceLoader.load(CbsOperationCollectService.class)) {
            infos.addAll(service.collect());
        }
        // Asserting exactly one entry means that a second registered collector, or a collector
        // returning several infos, fails every call.
        assertEquals(1, infos.size());
        assertEquals("FileService", infos.get(0).getBusinessScene());
        return infos.get(0);
    }

    @Test
    void registeredCollectorReportsTheStorageInUse() {
        // collect() runs anew for each assertion, so each read reflects the property as it stands
        // at that moment.
        assertEquals("true", collect().getData().get("isStandardFileServer"));
        assertEquals("kd.bos.fileservice.impl.AttachmentFileService", collect().getData().get("implClassName"));

        // Any configured class name is reported as non-standard.
        System.setProperty("attachmentServer.fileStorage.className", "kd.bos.filestorage.minio.MinIOStorage");
        assertEquals("false", collect().getData().get("isStandardFileServer"));
        assertEquals("kd.bos.filestorage.minio.MinIOStorage", collect().getData().get("implClassName"));
    }
}
