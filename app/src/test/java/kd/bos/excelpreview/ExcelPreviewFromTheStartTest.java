/*
 * Produces a preview through the ExcelPreview extension named default, then starts JettyServer and
 * fetches the URL the preview returned, expecting the page text back. System properties set first
 * point the session cache at localhost:6379. They also give the context URL and the web port the
 * same free port, and choose the startpreview service layer. The preview is stored before Jetty
 * starts, and the returned URL is only requested once Jetty is running.
 */
package kd.bos.excelpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.fileservice.excelpreview.ExcelPreview;
import kd.bos.framework.lifecycle.CosmicSysServiceLayer;
import kd.bos.framework.lifecycle.Service;
import kd.bos.service.webserver.JettyServer;

/**
 * The program's web start (JettyServer, web.xml, KDCommonFilter, kfilter.xml) hands /excelpreview/
 * to 019's filter, which reads the page from the light-weight node's Redis fake. The test layer is
 * the cosmic one (its web.xml) with no services, since both real lists still name parts not built.
 */
class ExcelPreviewFromTheStartTest {

	/**
	 * loadService returns an empty array, so this layer supplies no services.
	 */
	public static class Layer extends CosmicSysServiceLayer {
		@Override
		public Service[] loadService() {
			return new Service[0];
		}
	}

	@Test
	void previewedPageIsServedThroughTheWebStart() throws Exception {
		// The port is read and released before any property uses it, so domain.contextUrl and
		// webserver.port name the same port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("lightweightdeploy", "true");
		System.setProperty(CacheConfigKeys.getSessionlessConfigKey(null), "localhost:6379");
		System.setProperty("domain.contextUrl", "http://127.0.0.1:" + port + "/ierp/");
		System.setProperty("webserver.port", String.valueOf(port));
		System.setProperty("sysServiceLayer", "startpreview");
		RequestContext.create().setQueryString("appId=bos");
		// The input is a zip with one entry, book.html, holding the text the served page must
		// show. Closing the ZipOutputStream writes the zip's central directory before toByteArray
		// reads the bytes.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("book.html"));
			out.write("<html><head></head><body>Widget 42</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		Map<String, Object> result = ExtensionFactory.getExtensionFacotry(ExcelPreview.class).getExtension("default")
				.preview("book", new ByteArrayInputStream(zip.toByteArray()));
		// When status is not success, the description becomes the failure message.
		assertEquals("success", result.get("status"), String.valueOf(result.get("description")));

		JettyServer jetty = new JettyServer();
		try {
			jetty.start();
			HttpURLConnection c = (HttpURLConnection) new URL((String) result.get("url")).openConnection();
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// Only the body text is checked, so markup the server adds around it does not
				// matter.
				assertEquals(true, page.contains("Widget 42"), page);
			}
		} finally {
			// stop runs in finally, so the server is stopped even when the fetch or an assertion
			// fails.
			jetty.stop();
		}
	}
}
