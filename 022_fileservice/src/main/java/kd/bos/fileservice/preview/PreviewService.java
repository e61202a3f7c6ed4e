/*
 * Declares preview operations that return result maps. The cache variants take an already open
 * stream, and the WPS variants take a config map for an outside document server.
 */
package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.Map;

/**
 * Document preview. Results are maps keyed by PreviewParams names ("status", "description", ...).
 */
public interface PreviewService {
    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String id);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
                                            Map<String, String> config);

    void deletePreviewCacheWps(String id, Map<String, String> config);

    void deletePreviewWps(String path, Map<String, String> config);
}
