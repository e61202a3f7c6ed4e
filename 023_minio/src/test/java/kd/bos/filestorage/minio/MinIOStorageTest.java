/*
 * Checks attachment upload, download and delete through MinIOStorage against an S3Mock server
 * started once for the class, on a random port, with one bucket, "attachments". attachmentService
 * writes the storage settings as system properties under the attachmentServer.fileStorage. prefix
 * and then asks FileServiceFactory for the service. clearSettings removes those properties after
 * each test.
 */
package kd.bos.filestorage.minio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.adobe.testing.s3mock.S3MockApplication;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filestorage.minio.minioclient.BosMinIOClient;

/**
 * Attachments stored through FileServiceFactory in an in-process S3 server (S3Mock on a free port).
 */
class MinIOStorageTest {

    private static final String PREFIX = "attachmentServer.fileStorage.";
    private static S3MockApplication s3;

    @BeforeAll
    static void startS3(@TempDir Path root) {
        Map<String, Object> props = new HashMap<>();
        // Both ports are random, and the HTTP one is read back with getHttpPort to build the URL.
        props.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
        props.put(S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT);
        // "attachments" is the only bucket created, which is why the "nobucket" container fails
        // with a missing-bucket error.
        props.put(S3MockApplication.PROP_INITIAL_BUCKETS, "attachments");
        // S3Mock stores its objects in a JUnit temp directory, which is removed after the class.
        props.put(S3MockApplication.PROP_ROOT_DIRECTORY, root.toString());
        props.put(S3MockApplication.PROP_SILENT, true);
        s3 = S3MockApplication.start(props);
    }

    @AfterAll
    static void stopS3() {
        s3.stop();
    }

    @AfterEach
    void clearSettings() {
        for (String key : new String[]{"className", "container", "url", "username", "password"}) {
            System.clearProperty(PREFIX + key);
        }
    }

    private static FileService attachmentService(String container, String url, String user) {
        // All five settings are written before the factory is called, because the service it
        // returns is configured from them.
        System.setProperty(PREFIX + "className", MinIOStorage.class.getName());
        System.setProperty(PREFIX + "container", container);
        System.setProperty(PREFIX + "url", url);
        System.setProperty(PREFIX + "username", user);
        System.setProperty(PREFIX + "password", "secret");
        return FileServiceFactory.getAttachmentFileService();
    }

    private static FileItem item(String path, String text) {
        // The file name is fixed at a.txt. Only the path and the UTF-8 content differ between
        // calls.
        return new FileItem("a.txt", path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void uploadDownloadDeleteInTheBucket() throws Exception {
        FileService service = attachmentService("attachments", "http://127.0.0.1:" + s3.getHttpPort(), "user");

        // the key drops the leading slash and the container name
        String key = service.upload(item("/attachments/2024/a.txt", "hello minio"));
        // "/attachments/2024/a.txt" becomes the key "2024/a.txt": the leading slash and the
        // container segment are both dropped.
        assertEquals("2024/a.txt", key);
        assertTrue(service.exists(key));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // download takes the path with its container prefix, not the bare key that exists and
        // delete take.
        service.download("/attachments/" + key, out, "junit");
        assertEquals("hello minio", out.toString("UTF-8"));

        service.delete(key);
        assertFalse(service.exists(key));

        // a folder whose name only begins with the container name stays in the key
        assertEquals("attachments2/a.txt", service.upload(item("/attachments2/a.txt", "x")));
    }

    @Test
    void missingBucketAndBadSettingsFail() {
        FileService noBucket = attachmentService("nobucket", "http://127.0.0.1:" + s3.getHttpPort(), "user");
        KDException missing = assertThrows(KDException.class, () -> noBucket.upload(item("/x/a.txt", "x")));
        // Compares error codes rather than messages, so the missing bucket is told apart from a
        // general upload failure.
        assertEquals(BosErrorCode.minioBucketNotExist.getCode(), missing.getErrorCode().getCode());

        // empty url and user: the client is not built, one error names both settings
        Logger logger = (Logger) LoggerFactory.getLogger(BosMinIOClient.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            // With an empty URL and user name the client is never built, so the upload fails with
            // uploadFailed.
            FileService unset = attachmentService("attachments", "", "");
            KDException failed = assertThrows(KDException.class, () -> unset.upload(item("/x/a.txt", "x")));
            assertEquals(BosErrorCode.uploadFailed.getCode(), failed.getErrorCode().getCode());
        } finally {
            // Detaching in finally keeps the appender off the shared logger even when an assertion
            // fails.
            logger.detachAppender(appender);
        }
        // A single log message must name both empty settings, not one message for each.
        assertTrue(appender.list.stream().map(ILoggingEvent::getFormattedMessage).anyMatch(
                m -> m.contains("fileServerHttpUrl is empty!") && m.contains("authUserName is empty!")));
    }
}
