/*
 * Implements the FileService operations on top of TempfileService, which supplies single-file
 * upload, delete, download, the server URL prefix and the ticket. Reads open a stream to the
 * prefix plus the URL-encoded file path, with a ticket cookie when auth is needed. Batch upload
 * rolls back on failure. Batch download streams every file of a BatchDownloadRequest tree into one
 * zip. Preview calls go to a fresh PreviewService that reads back through this service.
 */
package kd.bos.fileservice.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * FileService on the HTTP file server: upload, exists, delete and download come from
 * TempfileService; this class adds streams, batch upload, zip download and preview.
 */
public abstract class AbstractFileService extends TempfileService implements FileService {
    private static final Log logger = LogFactory.getLog(AbstractFileService.class);
    private static final String INPUT_STREAM = "inputStream";
    /**
     * Config key of the upload size limit returned by getMaxUploadSize.
     */
    private static final String MAX_UPLOAD_SIZE = "fileserver.maxUploadSize";

    /**
     * @param serverHttpUrlConfigKey server setting; when it is empty the attachment server is used
     */
    protected AbstractFileService(String serverHttpUrlConfigKey) {
        // Passes the key itself, not its value, when the property is set. For example, with
        // "imageServer.url" unset the inherited FILESERVER_HTTP_URL key is used instead.
        super(StringUtils.isEmpty(System.getProperty(serverHttpUrlConfigKey)) ? FILESERVER_HTTP_URL : serverHttpUrlConfigKey,
                getUploadTimeout());
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        // All or nothing: files stored before a failure are deleted again.
        List<String> list = new ArrayList<>(fileItems.length);
        // Only a KDException triggers the rollback; other runtime exceptions pass through without
        // deleting anything.
        try {
            for (FileItem item : fileItems) {
                list.add(upload(item));
            }
        } catch (KDException e) {
            // A failed delete is logged and the rest are still tried, so the original error is
            // what the caller sees.
            for (String url : list) {
                try {
                    delete(url);
                } catch (KDException e2) {
                    logger.error("Fail delete url when post error.", e2);
                }
            }
            throw e;
        }
        return list;
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long thumbnailSize) {
        // thumbnailSize is ignored; the file is stored unchanged.
        return upload(fileItem);
    }

    @Override
    public void download(String filePath, HttpServletResponse response, String userAgent) {
        try {
            // An IOException from getOutputStream is wrapped as a downloadFailed KDException.
            download(filePath, response.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, filePath + " error");
        }
    }

    @Override
    public Map<String, Object> download(String url, String userAgent, String ext) {
        Map<String, Object> result = new HashMap<>();
        // The USER-AGENT header is sent only when a user agent is given.
        InputStream in = getInputStream(url, userAgent == null ? null : Collections.singletonMap("USER-AGENT", userAgent));
        try {
            if ("txt".equalsIgnoreCase(ext)) {
                // Only "txt" (any case) gets a charset probe; other types return the raw stream
                // with no charset key.
                BufferedInputStream bfIn = new BufferedInputStream(in);
                bfIn.mark(0);
                result.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharset(bfIn));
                // Rewinds to the start, so the stream handed back still holds the bytes the probe
                // read.
                bfIn.reset();
                in = bfIn;
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url + " error");
        }
        result.put(INPUT_STREAM, in);
        // Always 200; failures throw instead of returning another status.
        result.put("statusCode", 200);
        return result;
    }

    @Override
    public InputStream download(String fileUrl, Map<String, String> headers, Map<String, String> transRule) {
        return getInputStream(fileUrl, headers);
    }

    @Override
    public InputStream getInputStream(String fileUrl) {
        return getInputStream(fileUrl, null);
    }

    /**
     * The stream stays open on the server connection; the caller closes it.
     */
    private InputStream getInputStream(String fileUrl, Map<String, String> headers) {
        // Caller headers are copied, so the map passed in is never modified.
        String httpUrlPrefix = getHttpUrlPrefix();
        Map<String, String> header = new HashMap<>();
        if (headers != null) {
            header.putAll(headers);
        }
        if (needAuth()) {
            // Replaces any "Cookie" entry from the caller, since the key matches exactly.
            header.put("Cookie", "ticket=" + getTicket());
        }
        try {
            // The whole path is encoded, slashes included, e.g. "a/b c.txt" becomes "a%2Fb+c.txt".
            // A "/" is added only when the prefix lacks one.
            String uri = httpUrlPrefix + (httpUrlPrefix.endsWith("/") ? "" : "/") + URLEncoder.encode(fileUrl, "utf-8");
            // Only the stream is taken from the returned map; timeouts come from HttpFileClient.
            return (InputStream) HttpFileClient.getFileStreamAndHeader(uri, HttpFileClient.getConnectTimeout(),
                    HttpFileClient.getReadTimeout(), header).get("INPUT_STREAM");
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, fileUrl + " error");
        }
    }

    /**
     * Packs the files and folders into one zip (entry names in GBK); closing it closes out.
     */
    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = new ZipOutputStream(out);
        zout.setEncoding("gbk");
        try {
            zip(request.getFiles(), request.getDirs(), "", zout, userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, "batch download error");
        } finally {
            try {
                // Runs even after a failure; closing writes the zip's central directory and then
                // closes the caller's stream.
                zout.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    private void zip(BatchDownloadRequest.File[] files, BatchDownloadRequest.Dir[] dirs, String dir,
                     ZipOutputStream zout, String userAgent) throws IOException {
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                if (file != null) {
                    // Null files are skipped. The entry name is the folder path plus the file
                    // name, e.g. "docs/sub/a.txt".
                    zout.putNextEntry(new ZipEntry(dir + file.getName()));
                    // The file's bytes are written straight into the open entry.
                    download(file.getUrl(), zout, userAgent);
                    zout.closeEntry();
                }
            }
        }
        if (dirs != null) {
            for (BatchDownloadRequest.Dir d : dirs) {
                // Recursion adds one path level per folder, so nesting depth is bounded only by
                // the request.
                zip(d.getFiles(), d.getDirs(), dir + d.getName() + "/", zout, userAgent);
            }
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String userAgent) {
        try {
            batchDownload(request, response.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, "batch download error");
        }
    }

    // The file server itself refuses what it does not take.
    @Override
    public List<String> getForbiddenExtensions() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getAllowExtensions() {
        return Collections.emptyList();
    }

    @Override
    public int getMaxUploadSize() {
        // Falls back to Integer.MAX_VALUE when the setting is missing, which in effect means no
        // limit.
        return ConfigurationUtil.getInteger(MAX_UPLOAD_SIZE, Integer.MAX_VALUE);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // Each call gets a new ContentPreviewService around this service, so no preview state is
        // kept between calls.
        return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        PreviewServiceFactory.getPreviewService(this).removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
                                                   Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String id, Map<String, String> config) {
        PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(id, config);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
    }
}
