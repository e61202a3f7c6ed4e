/*
 * Runs end-to-end tests of FileServiceFactory and the services it returns, using an in-process
 * HTTP file server stub and a light store rooted in a temp folder. setUp switches the attachment
 * centre off, points lightfilestorage.root into the temp folder and installs a request context for
 * tenant t1 and account a1. tearDown clears every property in KEYS, drops the context and stops
 * any server. Each test sets its properties first and only then asks the factory for a service,
 * because the factory picks the service on every call from the current properties and context.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.permission.FilePermissionManager;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.utils.FilePathCheckUtil;
import stubs.fileserver.HttpFileServerStub;

class FileServiceTest {
    /**
     * Lists every system property a test here may set. tearDown clears them all, so a property
     * newly used by a test must be added here or it leaks into later tests.
     */
    private static final String[] KEYS = {"attachmentServer.url", "t1_attachmentServer.fileStorage.className",
            "attachmentServer.fileStorage.className", "lightfilestorage.root", "lightweightdeploy",
            "fileserver.authuser", "fileserver.authpass", "permission.check.isPublic",
            "permission.check.fileserver.enable", "audit.fileservice.pathcheck.enable", "enable_attachment_center"};

    /**
     * JUnit makes a fresh folder per test; it holds both the light store and the stub server's
     * files.
     */
    @TempDir
    Path dir;
    /**
     * Stays null unless a test calls startServer; tearDown checks it so that tests without a
     * server skip stopping one.
     */
    private HttpFileServerStub server;

    @BeforeEach
    void setUp() {
        System.setProperty("enable_attachment_center", "false");
        System.setProperty("lightfilestorage.root", dir.resolve("light").toString());
        // Tenant t1 and account a1 are what the test paths start with ("/t1/a1/...") and what the
        // per-tenant property prefix "t1_" matches.
        RequestContext rc = RequestContext.create();
        rc.setTenantId("t1");
        rc.setAccountId("a1");
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
        RequestContext.set(null);
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(String user, String password) throws Exception {
        // attachmentServer.url is taken from the stub only after start, so the factory sees the
        // stub's own URL.
        server = new HttpFileServerStub(0, dir.resolve("server"), user, password);
        server.start();
        System.setProperty("attachmentServer.url", server.getUrl());
    }

    /**
     * Wraps UTF-8 text in a FileItem carrying the given file name and storage path.
     */
    private static FileItem item(String name, String path, String text) {
        return new FileItem(name, path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Closes the stream after reading, so every download stream a test opens is released.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void httpFileServerUploadDownloadZipPreviewDelete() throws Exception {
        // With no user and password on the stub and no fileserver.auth settings, no login is
        // needed.
        startServer(null, null);
        FileService fs = FileServiceFactory.getAttachmentFileService();
        assertTrue(fs instanceof AttachmentFileService);

        // The returned URL equals the requested path, and that path is what exists,
        // getInputStream, batchDownload, preview and delete take afterwards.
        String url = fs.upload(item("a.txt", "/t1/a1/202501/a.txt", "你好 hello"));
        assertEquals("/t1/a1/202501/a.txt", url);
        assertTrue(fs.exists(url));
        assertEquals("你好 hello", read(fs.getInputStream(url)));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        BatchDownloadRequest.File file = new BatchDownloadRequest.File("a.txt", url);
        // The request lists the file once at top level and once inside directory "d". The zip must
        // therefore hold "a.txt" and then "d/a.txt", each with the full content.
        fs.batchDownload(new BatchDownloadRequest(new BatchDownloadRequest.File[]{file},
                new BatchDownloadRequest.Dir[]{new BatchDownloadRequest.Dir("d", new BatchDownloadRequest.File[]{file}, null)}),
                zip, null);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                entries.add(e.getName() + "=" + new String(zin.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("a.txt=你好 hello", "d/a.txt=你好 hello"), entries);

        // Previewing a UTF-8 text reports status success and charset UTF-8, and hands back a
        // stream of the content that the test must close.
        Map<String, Object> preview = fs.preview("a.txt", url, null);
        assertEquals("success", preview.get("status"));
        assertEquals("UTF-8", preview.get("charset"));
        assertEquals("你好 hello", read((InputStream) preview.get("inputStream")));

        fs.delete(url);
        assertFalse(fs.exists(url));
    }

    @Test
    void fileServerLoginUsesTicketAndRefusesWrongPassword() throws Exception {
        startServer("admin", "secret");
        // The password property holds the form produced by Encrypters.encode, not the plain text.
        System.setProperty("fileserver.authuser", "admin");
        System.setProperty("fileserver.authpass", Encrypters.encode("secret"));
        FileService fs = FileServiceFactory.getAttachmentFileService();
        String url = fs.upload(item("b.txt", "/t1/a1/202501/b.txt", "x"));
        assertEquals("x", read(fs.getInputStream(url)));

        // Asking the factory again after changing the password gives a service that logs in with
        // the wrong password. The failure shows on its first call, here exists, as a KDException
        // with getTicketFailed.
        System.setProperty("fileserver.authpass", Encrypters.encode("wrong"));
        KDException e = assertThrows(KDException.class,
                () -> FileServiceFactory.getAttachmentFileService().exists(url));
        assertEquals(BosErrorCode.getTicketFailed.getCode(), e.getErrorCode().getCode());
    }

    @Test
    void storageClassIsPickedPerTenant() throws Exception {
        startServer(null, null);
        // The property prefixed with the tenant id, "t1_", sets the storage class only for tenant
        // t1. The server keeps running so that other tenants still get AttachmentFileService.
        System.setProperty("t1_attachmentServer.fileStorage.className",
                "kd.bos.fileservice.lightfilestorage.LightFileStorage");
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // A configured storage class is served through FileServiceImpl rather than
        // AttachmentFileService.
        assertTrue(fs instanceof FileServiceImpl);
        String url = fs.upload(item("c.txt", "/t1/a1/202501/c.txt", "light"));
        // The light store writes under lightfilestorage.root plus the upload path, so
        // "/t1/a1/202501/c.txt" lands at light/t1/a1/202501/c.txt. Its 5 bytes, "light", give
        // getFileSize 5.
        assertEquals("light", new String(Files.readAllBytes(dir.resolve("light/t1/a1/202501/c.txt")), StandardCharsets.UTF_8));
        assertEquals(5, fs.getFileSize(url));

        // Switching the context to t2 on the same thread is enough: the next factory call no
        // longer matches "t1_" and returns AttachmentFileService.
        RequestContext.get().setTenantId("t2");
        assertTrue(FileServiceFactory.getAttachmentFileService() instanceof AttachmentFileService);

        // With lightweightdeploy true, the factory returns a light service that finds the t1 file
        // by its URL even though the context is now tenant t2.
        System.setProperty("lightweightdeploy", "true");
        FileService light = FileServiceFactory.getAttachmentFileService();
        assertEquals("light", read(light.getInputStream(url)));
    }

    @Test
    void unknownConfigAndBadPathsAreRefused() {
        // With neither attachmentServer.url nor a storage class set, the factory fails with
        // fileServerNotConfigured.
        KDException noServer = assertThrows(KDException.class, FileServiceFactory::getAttachmentFileService);
        assertEquals(BosErrorCode.fileServerNotConfigured.getCode(), noServer.getErrorCode().getCode());

        // A class name that cannot be loaded is reported as bOSNotImplemented inside a
        // KDException.
        System.setProperty("attachmentServer.fileStorage.className", "no.such.Storage");
        KDException noClass = assertThrows(KDException.class, FileServiceFactory::getAttachmentFileService);
        assertEquals(BosErrorCode.bOSNotImplemented.getCode(), noClass.getErrorCode().getCode());

        FileService light = FileServiceFactory.getLightFileService();
        // "../" segments that climb above the root are refused at upload.
        assertThrows(KDException.class, () -> light.upload(item("x.txt", "/t1/../../x.txt", "x")));
        // exists does not normalise the path: the store itself keeps it inside its folder
        assertThrows(KDException.class, () -> light.exists("../outside.txt"));
    }

    @Test
    void uploadAndDownloadPathsAreGoverned() {
        // All three switches are on, so the permission and path checks below are active.
        System.setProperty("permission.check.isPublic", "true");
        System.setProperty("permission.check.fileserver.enable", "true");
        System.setProperty("audit.fileservice.pathcheck.enable", "true");
        // The month folder comes from today's date because the path check accepts the current
        // month: "/t1/a1/<yyyyMM>/x.txt" passes, while "/t1/a1/201001/x.txt" fails.
        String month = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));

        String good = "/t1/a1/" + month + "/x.txt";
        assertEquals(good, FilePermissionManager.checkUploadPath(good));
        // A path under /tempfile passes the path check even though its date folder is not the
        // current month.
        assertTrue(FilePathCheckUtil.check("/tempfile/2020/x.txt").isLegal());
        assertFalse(FilePathCheckUtil.check("/t1/a1/201001/x.txt").isLegal());
        // Tenant t2 differs from the context's t1, so the path is refused.
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/t2/a1/" + month + "/x.txt"));
        // account a10 is not under the current account a1
        assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/t1/a10/" + month + "/x.txt"));

        FileService light = FileServiceFactory.getLightFileService();
        // A path naming another account is refused on download as well as on upload.
        assertThrows(KDException.class, () -> FilePermissionManager.checkDownloadPath("/t1/a10/bbb/y.txt", light));
        light.upload(item("y.txt", "/t1/a1/bbb/y.txt", "y"));
        // A relative path is returned as the full "/t1/a1/" path when the file exists there. For
        // bbb/z.txt, which was never uploaded, the path comes back unchanged.
        assertEquals("/t1/a1/bbb/y.txt", FilePermissionManager.checkDownloadPath("bbb/y.txt", light));
        assertEquals("bbb/z.txt", FilePermissionManager.checkDownloadPath("bbb/z.txt", light));
    }

    @Test
    void charsetOfTextDownloadsIsSniffed() throws Exception {
        FileService light = FileServiceFactory.getLightFileService();
        // "中文" in GBK is not valid UTF-8, so the charset has to come from sniffing the bytes, and
        // the stream must still return the original bytes unchanged.
        byte[] gbk = "中文".getBytes("GBK");
        light.upload(new FileItem("g.txt", "/t1/g.txt", new ByteArrayInputStream(gbk)));
        Map<String, Object> result = light.download("/t1/g.txt", (String) null, "txt");
        assertEquals("GBK", result.get("charset"));
        try (InputStream in = (InputStream) result.get("inputStream")) {
            assertArrayEquals(gbk, in.readAllBytes());
        }
    }
}
