/*
 * Drives ExcelPreview end to end: a sheet is rendered to HTML with POI, zipped, stored through
 * preview(), then fetched from the returned URL through ExcelPreviewFilter using Spring mock
 * requests. setUp fixes the user, the query string and the public address from which the preview
 * id and URL are built, and it clears the recorded permission calls. Each test uses a
 * nanoTime-based file id, so entries in the shared Redis do not collide between runs. Without
 * REDIS_URL every test is skipped rather than failed.
 */
package kd.bos.excelpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.converter.ExcelToHtmlConverter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.fileservice.excelpreview.ExcelPreview;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Excel preview through the service and the /excelpreview/ filter, stored in Debian's redis-server:
 * REDIS_URL (host:port, system property or environment).
 */
class ExcelPreviewTest {

    private static final Charset GBK = Charset.forName("GBK");

    private final ExcelPreview service = ExtensionFactory.getExtensionFacotry(ExcelPreview.class).getExtension("default");

    private final ExcelPreviewFilter filter = new ExcelPreviewFilter();

    @BeforeEach
    void setUp() {
        // The system property wins over the environment variable of the same name.
        String url = System.getProperty("REDIS_URL", System.getenv("REDIS_URL"));
        Assumptions.assumeTrue(url != null && !url.isEmpty(), "REDIS_URL is not set");
        // Points the sessionless cache at the given Redis, which is where the previews are stored.
        System.setProperty(CacheConfigKeys.getSessionlessConfigKey(null), url);
        System.setProperty("domain.contextUrl", "http://localhost:8080/ierp/");
        RequestContext rc = RequestContext.create();
        rc.setUserId("1001");
        // appId and fId give the id prefix: file "x" becomes "bos-bd_material-x". bd_material is
        // also the entity whose permission the filter checks.
        rc.setQueryString("appId=bos&fId=bd_material");
        // The sets are static and shared by all tests, so they are emptied here to keep one test's
        // grants and calls out of the next.
        PermissionServiceHelper.GRANTED.clear();
        PermissionServiceHelper.ASKED.clear();
    }

    /**
     * A one-sheet workbook rendered to HTML, zipped as the file server hands it in: "<id>.html".
     */
    private static InputStream renderedSheet(String id) throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFRow row = workbook.createSheet("stock").createRow(0);
        row.createCell(0).setCellValue("Widget");
        row.createCell(1).setCellValue(42);
        ExcelToHtmlConverter converter = new ExcelToHtmlConverter(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        converter.processWorkbook(workbook);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "html");
        // The declared encoding and the bytes written below are both GBK, so the page's declared
        // charset matches its bytes.
        transformer.setOutputProperty(OutputKeys.ENCODING, "GBK");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // An Xalan-specific output key: with indent on and an amount of 0, lines break without
        // leading spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "0");
        StringWriter html = new StringWriter();
        transformer.transform(new DOMSource(converter.getDocument()), new StreamResult(html));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(id + ".html"));
            out.write(html.toString().getBytes(GBK));
        }
        return new ByteArrayInputStream(zip.toByteArray());
    }

    private MockHttpServletResponse get(String url) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", url.substring("http://localhost:8080".length()));
        request.setServerPort(8080);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The filter answers the request itself; the empty chain matters only if the filter passes
        // a request on.
        filter.doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    void previewedSheetIsServedWithWatermark() throws Exception {
        String id = "sheet" + System.nanoTime();
        Map<String, Object> result = service.preview(id, renderedSheet(id));
        assertEquals("success", result.get("status"), String.valueOf(result.get("description")));
        assertEquals("bos-bd_material-" + id, result.get("id"));
        String url = "http://localhost:8080/ierp/excelpreview/bos-bd_material-" + id + "/" + id + ".html";
        assertEquals(url, result.get("url"));
        // Eight bytes are handed in as the watermark image for this preview id. The page fetched
        // below must carry them as a base64 PNG data URL inside its head.
        service.addWartermarkData((String) result.get("id"), new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}));
        // Granted only after storing, because the permission check happens when the page is
        // fetched, not when it is stored.
        PermissionServiceHelper.GRANTED.add("bd_material");

        MockHttpServletResponse response = get(url);
        // The GBK page is served with a gb2312 charset header, and the body is decoded as GBK
        // before searching it.
        assertEquals("text/html; charset=gb2312", response.getHeader("Content-Type"));
        String page = new String(response.getContentAsByteArray(), GBK);
        assertTrue(page.contains("Widget") && page.contains("42"), page);
        int mark = page.indexOf("url(data:image/png;base64,iVBORw0KGgo=)");
        // The mark must be found (index above 0) and lie before "</head>", i.e. inside the head.
        assertTrue(mark > 0 && mark < page.indexOf("</head>"), page);
    }

    @Test
    void entityWithoutPermissionGetsNoPage() throws Exception {
        String id = "sheet" + System.nanoTime();
        String url = (String) service.preview(id, renderedSheet(id)).get("url");
        MockHttpServletResponse response = get(url);
        assertEquals("application/json; charset=utf-8", response.getHeader("Content-Type"));
        // Without a grant, the filter answers with a JSON error instead of the page.
        assertTrue(response.getContentAsString().contains("You don't have permission to this file."));
        // Exactly one permission check is expected, for the entity named by fId.
        assertEquals(Set.of("bd_material"), PermissionServiceHelper.ASKED);
    }

    @Test
    void dashedIdWithoutAppIsNotReadAsEntity() throws Exception {
        // This query string has no appId or fId, so the id gets no app-entity prefix.
        RequestContext.get().setQueryString("fileName=stock.xls");
        String id = "a1-b2-" + System.nanoTime();
        Map<String, Object> result = service.preview(id, renderedSheet(id));
        // The dashes inside "a1-b2-..." must not survive into the stored id, so the filter cannot
        // split it into app "a1" and entity "b2" and run a permission check on them.
        assertFalse(((String) result.get("id")).contains("-"));
        MockHttpServletResponse response = get((String) result.get("url"));
        assertTrue(new String(response.getContentAsByteArray(), GBK).contains("Widget"));
        assertTrue(PermissionServiceHelper.ASKED.isEmpty());
    }

    @Test
    void sheetPageInItsFolderIsServedWithoutQueryString() throws Exception {
        // With no query string at all, preview must still succeed and the page must still be
        // reachable.
        RequestContext.get().setQueryString(null);
        String id = "book" + System.nanoTime();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The page sits in a "<id>_files" folder, and the URL keeps that path below the stored
            // id.
            out.putNextEntry(new ZipEntry(id + "_files/sheet001.htm"));
            out.write("<html>Widget</html>".getBytes(GBK));
        }
        Map<String, Object> result = service.preview(id, new ByteArrayInputStream(zip.toByteArray()));
        assertEquals("success", result.get("status"), String.valueOf(result.get("description")));
        String url = "http://localhost:8080/ierp/excelpreview/" + result.get("id") + "/" + id + "_files/sheet001.htm";
        // No watermark was added for this id, so the page must come back byte for byte.
        assertEquals("<html>Widget</html>", new String(get(url).getContentAsByteArray(), GBK));
    }

    @Test
    void failuresAnswerWithError() throws Exception {
        String id = "sheet" + System.nanoTime();
        PermissionServiceHelper.GRANTED.add("bd_material");
        Map<String, Object> result = service.preview(id, renderedSheet(id));
        // Removing the stored preview before fetching makes the filter answer with its failure
        // message instead of the page.
        service.remove((String) result.get("id"));
        assertTrue(get((String) result.get("url")).getContentAsString().contains("File preview failed."));

        // Without the public address, preview cannot build a URL: it must report "error" and leave
        // url out.
        System.clearProperty("domain.contextUrl");
        result = service.preview(id, renderedSheet(id));
        assertEquals("error", result.get("status"));
        assertFalse(result.containsKey("url"));
    }
}
