/*
 * Runs the temp-file cache that the factory picks when tempfile.cachetype is fileServer, against
 * an HTTP file server started on a free port over a temporary directory. One cache instance is
 * shared across all tests. Each test resets the request context afterwards, since absolute URLs
 * and the stored path depend on it. The tests cover save, read and remove, the allowed timeout
 * range, the layout of the stored id, absolute URLs, and zipping several files.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import stubs.fileserver.HttpFileServerStub;

/**
 * Temp files kept on the HTTP file server (the stubs/ stand-in on this machine), as the cache factory
 * picks them with tempfile.cachetype=fileServer.
 */
class FileServerTempFileCacheTest {

	private static HttpFileServerStub server;
	private static TempFileCache cache;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and getUrl then gives the address the cache is
		// told to use.
		server = new HttpFileServerStub(0, Files.createTempDirectory("fileserver"), null, null);
		server.start();
		System.setProperty("tempfileServer.url", server.getUrl());
		// Both properties are set before getTempFileCache, so the factory builds the file-server
		// cache.
		System.setProperty("tempfile.cachetype", "fileServer");
		cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@AfterEach
	void clearContext() {
		RequestContext.set(null);
	}

	@Test
	void savedFileIsReadBackAndRemovedOnTheFileServer() throws Exception {
		assertInstanceOf(FileServerTempFileCache.class, cache);
		byte[] bytes = "临时文件 content".getBytes(StandardCharsets.UTF_8);
		String url = cache.saveAsUrl("report.txt", bytes, 600);
		assertTrue(cache.exists(url));
		try (InputStream in = cache.getInputStream(url)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		cache.remove(url);
		assertFalse(cache.exists(url));
		// Reading after removal fails with downloadFailed rather than returning null.
		assertCode(BosErrorCode.downloadFailed, () -> cache.getInputStream(url));
	}

	@Test
	void timeoutOutsideOneSecondToEightHoursIsRefused() {
		byte[] bytes = {1};
		// 0 and 28801 seconds lie just outside the range 1 to 28800, and both saveAsUrl and
		// newOutput check it.
		for (int timeout : new int[] {0, 28801}) {
			assertCode(BosErrorCode.tempfileTimeout, () -> cache.saveAsUrl("a.txt", bytes, timeout));
			assertCode(BosErrorCode.tempfileTimeout, () -> cache.newOutput("a.txt", timeout));
		}
	}

	@Test
	void pathCarriesExpiryHourTenantAndAccount() throws Exception {
		RequestContext rc = RequestContext.create();
		rc.setTenantId("t1");
		rc.setAccountId("a1");
		DateTimeFormatter hour = DateTimeFormatter.ofPattern("yyyyMMddHH");
		// For a 3601-second timeout, the path is expected to hold the hour two hours ahead. Taking
		// it both before and after the save covers a save that crosses an hour boundary.
		String before = hour.format(LocalDateTime.now().plusHours(2));
		Map<String, String> saved = cache.save("a.txt", new byte[] {1}, 3601);
		String after = hour.format(LocalDateTime.now().plusHours(2));
		assertEquals("tempfile.fileServer", saved.get("configKey"));
		// The id is a slash path: an empty first part, then tempfile, the hour, the tenant, the
		// account, one more segment and the file name.
		String[] parts = saved.get("id").split("/");
		assertEquals("tempfile", parts[1]);
		assertTrue(parts[2].equals(before) || parts[2].equals(after), parts[2]);
		assertEquals(List.of("t1", "a1", "a.txt"), List.of(parts[3], parts[4], parts[6]));
		// A copy of the save result drives the download path.
		TempFileCacheDownloadable.Content content = ((TempFileCacheDownloadable) cache).download(new HashMap<>(saved));
		assertEquals("a.txt", content.getFilename());
		assertEquals(1, content.getSize());
	}

	@Test
	void fullUrlNeedsAWebRequest() {
		// Without a request context, the absolute URL is refused.
		assertCode(BosErrorCode.storageFileSaveFailed, () -> cache.saveAsFullUrl("a.txt", new byte[] {1}, 60));
		RequestContext.create().setClientFullContextPath("http://127.0.0.1:8080/ierp/");
		String url = cache.saveAsFullUrl("a.txt", new byte[] {1}, 60);
		// The context path already ends with /, so no second slash is added.
		assertTrue(url.startsWith("http://127.0.0.1:8080/ierp/tempfile/download.do?"), url);
		assertTrue(cache.exists(url));
	}

	@Test
	void compressZipsEachFileUnderItsName() throws Exception {
		String a = cache.saveAsUrl("a.txt", "AAA".getBytes(StandardCharsets.UTF_8), 60);
		String b = cache.saveAsUrl("b.txt", "BB".getBytes(StandardCharsets.UTF_8), 60);
		String zip = cache.compress("both.zip", new String[] {a, b}, 60);
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(cache.getInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// The entries keep the stored names and contents.
		assertEquals(Map.of("a.txt", "AAA", "b.txt", "BB"), entries);
	}

	private static void assertCode(ErrorCode code, Executable call) {
		KDException e = assertThrows(KDException.class, call);
		// Compares the code values rather than the ErrorCode objects.
		assertEquals(code.getCode(), e.getErrorCode().getCode());
	}
}
