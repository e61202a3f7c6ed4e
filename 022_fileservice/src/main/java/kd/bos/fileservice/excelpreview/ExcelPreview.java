/*
 * Declares an Excel preview keyed by an id: preview reads a stream into a result map, remove drops
 * an id, and addWartermarkData attaches an icon stream.
 */
package kd.bos.fileservice.excelpreview;

import java.io.InputStream;
import java.util.Map;

/**
 * Preview of an Excel file that is already rendered as zipped HTML.
 */
public interface ExcelPreview {

    Map<String, Object> preview(String id, InputStream in);

    void remove(String id);

    void addWartermarkData(String id, InputStream iconStream);
}
