/*
 * Builds previews that hand back the file's own content through a FileService. Preview first
 * checks the configured size limit using only the file size, then downloads the content and marks
 * the result as a success. Any failure becomes an error map instead of an exception. Cached
 * streams are returned as they are, and WPS calls always report the server as unavailable.
 */
package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;

public class PreviewServiceFactory {

    /**
     * A preview that hands back the file's own content, read through the given file service.
     */
    public static PreviewService getPreviewService(FileService fileService) {
        return new ContentPreviewService(fileService);
    }

    private static class ContentPreviewService implements PreviewService {
        private static final String INPUT_STREAM = "inputStream";
        private final FileService fileService;

        ContentPreviewService(FileService fileService) {
            this.fileService = fileService;
        }

        /**
         * Files above the preview size limit (when enabled) give the exceed info; errors give an
         * error map instead of an exception.
         */
        @Override
        public Map<String, Object> preview(String fileName, String path, String userAgent) {
            try {
                if (FileServiceConfig.PREVIEW_SIZE_LIMIT_ENABLE.getBoolean()) {
                    long limit = FileServiceConfig.PREVIEW_SIZE_LIMIT.getLong();
                    if (limit <= 0) {
                        // A limit of zero or less falls back to the maximum, e.g. 0 uses
                        // PREVIEW_SIZE_LIMIT_MAX.
                        limit = FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getLong();
                    }
                    // Only the size is asked for here; the content is read only when it fits.
                    if (fileService.getFileSize(path) > limit) {
                        return ExceptionUtil.setExceedInfo(limit);
                    }
                }
                // Copied into a new map so the status can be added whatever map download returned;
                // the stream and any charset come along with it.
                Map<String, Object> result = new HashMap<>(fileService.download(path, userAgent,
                        FilenameUtils.getExtension(fileName)));
                result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
                return result;
            } catch (Exception e) {
                // Any failure, including the size lookup, reaches the caller as an error map
                // rather than an exception.
                return ExceptionUtil.setErrorInfo(ExceptionUtil.toString(e));
            }
        }

        // Nothing is kept between calls, so there is nothing to remove.
        @Override
        public void removePreview(String id) {
        }

        @Override
        public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
            // Without a cached stream the file is read fresh, with the size check.
            if (cacheIn == null) {
                return preview(fileName, path, userAgent);
            }
            Map<String, Object> result = new HashMap<>();
            // The cached stream skips the size limit and the charset probe, and the caller keeps
            // ownership of it.
            result.put(INPUT_STREAM, cacheIn);
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
            return result;
        }

        // WPS is an outside document server; none is configured here.
        @Override
        public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
            return ExceptionUtil.setErrorInfo("WPS preview server is not available");
        }

        @Override
        public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
                                                       Map<String, String> config) {
            return ExceptionUtil.setErrorInfo("WPS preview server is not available");
        }

        @Override
        public void deletePreviewCacheWps(String id, Map<String, String> config) {
        }

        @Override
        public void deletePreviewWps(String path, Map<String, String> config) {
        }
    }
}
