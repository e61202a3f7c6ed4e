/*
 * Wraps a pluggable FileStorageService backend behind the FileService API. Each path goes through
 * getValidFileName before it reaches the backend, and backend failures are logged and turned into
 * KDException with a BosErrorCode. The backend comes from FileStorageSPIFactory, which caches one
 * instance per class name, so every FileServiceImpl built with the same class name shares it and
 * the constructor's setConfig call reconfigures that shared instance. Upload, delete, the writing
 * download variants and the extension queries close the backend in a finally block, while methods
 * that hand back an InputStream leave it open. Batch download walks the request's file and
 * directory tree into one zip, and preview calls go to a preview service obtained for this
 * instance.
 */
package kd.bos.fileservice.spiimpl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 文件服务客户端，主要包括文件的增删改查和打包下载功能等。
 *
 */
public class FileServiceImpl implements FileService {

    /**
     * Tenant property read by getValidFileName: when it is absent or empty, spaces are stripped;
     * otherwise they are stripped only if the value parses as true.
     */
    private static final String VALIDATE_ENABLE = "fileservice.validata.enable";

    /**
     * user-agent 常量
     */
    private static final String USER_AGENT = "USER-AGENT";
    /**
     * 状态码常量
     */
    private static final String STATUS_CODE = "statusCode";
    /**
     * 输入流常量
     */
    private static final String INPUT_STREAM = "inputStream";
    /**
     * utf8常量
     */
    private static final String UTF_8 = "utf-8";
    /**
     * error常量
     */
    private static final String ERROR = "error";
    /**
     * cookie常量
     */
    private static final String COOKIE = "Cookie";
    /**
     * 下载失败常量
     */
    private static final String FAILED = " failed:";
    private static final String DOWNLOAD_FILE = "download file ";
    /**
     * 文件名常量
     */
    private static final String FILENAME = ". Filename:";
    /**
     * sdk常量
     */
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    /**
     * 日志对象
     */
    private final static Log logger = LogFactory.getLog(FileServiceImpl.class);


    /**
     * Used for the upload size limit; the same object is handed to the backend at construction.
     */
    private final FileStorageConfig fileStorageConfig;

    private final FileStorageService fileStorageService;


    /**
     * Resolves the backend through the factory cache by class name, then pushes this config into
     * it; an empty class name makes the factory throw fileServerNotConfigured.
     */
    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileStorageClassName) {
        this.fileStorageConfig = fileStorageConfig;
        this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileStorageClassName);
        this.fileStorageService.setConfig(fileStorageConfig);
    }

    /**
     * @param fileServiceType    文件存储集群唯一标识
     * @param fileStorageClassName 指定文件存储类型
     * @deprecated 废弃
     */
    @Deprecated
    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileServiceType, String fileStorageClassName) {
        // Same steps as the two-argument constructor, except the factory cache is keyed by
        // fileServiceType, so the class name is used only when nothing is cached yet for that
        // type.
        this.fileStorageConfig = fileStorageConfig;
        this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileServiceType, fileStorageClassName);
        this.fileStorageService.setConfig(fileStorageConfig);

    }


    @Override
    public int getMaxUploadSize() {
        return fileStorageConfig.getMaxUploadSize();
    }

    @Override
    public String upload(FileItem fileItem) {
        // Public single upload passes no extra headers and always closes the backend afterwards.
        return upload(fileItem, null, true);
    }


    /**
     * Normalizes the path, lets the backend store the stream and returns the backend's URL. A
     * KDException is logged and rethrown as is, while any other Exception becomes KDException
     * uploadFailed, so callers see KDException for every Exception-based failure. The item is
     * closed in finally even on error, and the backend is closed only when autoCloseHttpClient is
     * true.
     */
    private String upload(FileItem fileItem, Map<String, String> headers, boolean autoCloseHttpClient) {
        try {
            String path = getValidFileName(fileItem.getPath());
            String url = fileStorageService.upload(fileItem.getInputStream(), path, fileItem.getFileName(),
                    fileItem.isCreateNewFileWhenExists(), headers);
            fileItem.close();
            return url;
        } catch (KDException e) {
            logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{
                    "upload " + fileItem.getPath() + " failed."});
        } finally {
            fileItem.close();
            if (autoCloseHttpClient) {
                closeFileStorageService();
            }
        }
    }


    /**
     * Exceptions from closing are only logged, so they do not replace the result or exception of
     * the calling operation's finally block.
     */
    private void closeFileStorageService() {
        try {
            fileStorageService.close();
        } catch (Exception ex) {
            logger.error(ex);
        }

    }

    /**
     * Uploads items one by one and collects their URLs in order; an empty array gives an empty
     * list. If an upload fails, each URL already stored is deleted, a failing delete is logged and
     * skipped, and the original exception is rethrown. For example, with three items where the
     * third fails, the first two URLs are deleted before the throw. The private upload turns every
     * Exception into KDException, so this catch sees upload failures.
     */
    @Override
    public List<String> upload(FileItem[] fileItems) {
        List<String> list = new ArrayList<>(fileItems.length);
        try {
            for (FileItem item : fileItems) {
                String fileName = upload(item);
                list.add(fileName);
            }
        } catch (KDException e) {
            for (String url : list) {
                try {
                    delete(url);
                } catch (KDException e2) {
                    logger.error(e.getMessage(), e);
                    logger.error("Fail delete url when post error.", e2);
                }
            }
            throw e;
        } finally {
            closeFileStorageService();
        }
        return list;
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try {
            path = getValidFileName(path);
            // Writes the file into the caller's stream; this method does not close out.
            fileStorageService.download(path, out, userAgent);
        } catch (KDException e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{ERROR + "-" + e.getMessage() + FILENAME + path});
        } finally {
            closeFileStorageService();
        }
    }

    /**
     * Status 200 is set only after the backend has written the body without throwing.
     * getOutputStream sits inside the try, so its IOException is wrapped as downloadFailed.
     */
    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        try {
            path = getValidFileName(path);
            OutputStream outputStream = servletResponse.getOutputStream();
            fileStorageService.download(path, outputStream, userAgent);
            servletResponse.setStatus(200);
        } catch (KDException e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{ERROR + "-" + e.getMessage()
                    + FILENAME + path});
        } finally {
            closeFileStorageService();
        }
    }

    /**
     * Returns a map with the stream under "inputStream" and statusCode 200. For ext "txt", in any
     * case, it also adds the detected charset under PreviewParams.CHARSET's name. The backend is
     * not closed here, and the caller owns the returned stream.
     */
    @Override
    public Map<String, Object> download(String url, String userAgent, String ext) {
        try {
            Map<String, Object> result = new HashMap<String, Object>();
            url = getValidFileName(url);
            InputStream inputStream = fileStorageService.getInputStream(url, userAgent);
            if ("txt".equalsIgnoreCase(ext)) {
                // Buffering adds mark/reset support, so charset detection can read ahead and the
                // stream is rewound to its start before it is stored in the map.
                BufferedInputStream bfIn = new BufferedInputStream(inputStream);
                bfIn.mark(0);
                String fileCharset = FileUtil.getFilecharset(bfIn);
                result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
                bfIn.reset();
                result.put(INPUT_STREAM, bfIn);
            } else {
                result.put(INPUT_STREAM, inputStream);
            }
            result.put(STATUS_CODE, 200);
            return result;
        } catch (KDException e) {
            logger.error("download file " + url + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + url + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{ERROR + "-" + e.getMessage()
                    + FILENAME + url});
        }
    }

    /**
     * The backend's getInputStream receives either a fixed browser user-agent string, when header
     * is null or empty, or the header map serialized as JSON in the same argument. For txt files,
     * a stream without mark support is wrapped in BufferedInputStream so a caller can read ahead
     * and rewind. Other streams are returned as the backend gave them, and the backend is left
     * open.
     */
    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        // Taken from the raw path before validation: the text after the last dot, or the whole
        // path when there is no dot, since lastIndexOf then gives -1.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        try {
            String headerStr = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36";
            if (header == null || header.size() == 0) {
                //不变
            } else {
                headerStr = JSON.toJSONString(header);
            }
            path = getValidFileName(path);
            InputStream inputStream = fileStorageService.getInputStream(path, headerStr);
            InputStream tempIn;
            if ("txt".equalsIgnoreCase(ext) && !inputStream.markSupported()) {
                tempIn = new BufferedInputStream(inputStream);
            } else {
                tempIn = inputStream;
            }
            return tempIn;
        } catch (KDException e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{ERROR + "-" + e.getMessage()
                    + FILENAME + path});
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            path = getValidFileName(path);
            // Passes null as the user agent, and the backend is not closed.
            return fileStorageService.getInputStream(path, null);
        } catch (KDException e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{ERROR + "-"
                    + e.getMessage() + FILENAME + path});
        }
    }

    /**
     * Failures other than KDException become deleteFailed; upload(FileItem[]) calls this for each
     * stored URL when it rolls back.
     */
    @Override
    public void delete(String path) {
        try {
            path = getValidFileName(path);
            fileStorageService.delete(path);
        } catch (KDException e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.deleteFailed, new Object[]
                    {ERROR + "-" + e.getMessage() + FILENAME + path});
        } finally {
            closeFileStorageService();
        }
    }


    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = null;
        try {
            zout = new ZipOutputStream(out);
            zout.setEncoding("gbk");
            filesZip(request.getFiles(), zout, userAgent, "");
            DirsZip(request.getDirs(), zout, userAgent, "");
        } catch (Exception e) {
            throw e;
        } finally {
            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        OutputStream out = null;
        try {
            out = servletResponse.getOutputStream();
            batchDownload(request, out, userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{});
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public List<String> getForbiddenExtensions() {
        try {
            return fileStorageService.getForbiddenExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{});
        } finally {
            closeFileStorageService();
        }
    }

    @Override
    public List<String> getAllowExtensions() {
        try {
            return fileStorageService.getAllowExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadExtentionNotAllowed, new Object[]{});
        } finally {
            closeFileStorageService();
        }
    }

    /**
     * Skips a null array and null elements, and adds each file under the given zip directory
     * prefix.
     */
    private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                if (file != null) {
                    simpleFileZip(file, out, userAgent, path);
                }
            }
        }
    }

    /**
     * Skips a null array; each directory recurses through simpleDirZip with the current prefix.
     */
    private void DirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                simpleDirZip(dir, out, userAgent, path);
            }
        }
    }

    /**
     * Appends the directory name to the prefix with '/', or uses the name alone at the root. For
     * example, prefix "a" and directory "b" give "a/b", so a file "x.txt" inside becomes entry
     * "a/b/x.txt".
     */
    private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
        String dirname = dir.getName();
        filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
        DirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
    }

    private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {
        String entryName = file.getName();
        String url = file.getUrl();
        // Validation runs outside the try, so a path with a ".." segment throws its own
        // KDException rather than the wrapped one below.
        url = getValidFileName(url);
        InputStream in = null;
        try {
            in = fileStorageService.getInputStream(url, userAgent);
            doZip(in, out, path, entryName);
        } catch (Exception e) {
            // Any read or zip error, including a backend KDException, is rewrapped as
            // downloadFailed with the URL in the message.
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{url + "error"});
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Prefixes the entry name with dir and '/' unless dir is empty, then copies in into the
     * current entry in 8 KB chunks until read returns zero or less.
     */
    private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }

        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        int len = 0;
        byte[] buffer = new byte[8 * 1024];
        BufferedInputStream fis = new BufferedInputStream(in);
        while ((len = fis.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            out.flush();
        }
        out.closeEntry();
        // Closing the buffered wrapper also closes the backend stream it wraps.
        fis.close();
    }

    /**
     * 去除文件名中的空格（可通过 fileservice.validata.enable 关闭），并将 // 替换为 /
     */
    public static String getValidFileName(String name) {
        // Space stripping is on by default and is turned off only by a non-empty value that does
        // not parse as true.
        String validate = FileServiceFactory.getPropertyByTenant(VALIDATE_ENABLE);
        if (validate == null || "".equals(validate)) {
            if (name.contains(" ")) {
                name = name.replace(" ", "");
            }
        } else {
            if (Boolean.parseBoolean(validate)) {
                if (name.contains(" ")) {
                    name = name.replace(" ", "");
                }
            }
        }
        // String.replace works on non-overlapping pairs from left to right, so "a//b" becomes
        // "a/b" while "a///b" becomes "a//b".
        if (name.contains("//")) {
            name = name.replace("//", "/");
        }
        // Splits on both '/' and '\' and rejects any segment that is exactly "..", so "docs/../x"
        // throws downloadFailed while "a..b" passes. For example, "my file//a.txt" with stripping
        // on comes out as "myfile/a.txt".
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new KDException(BosErrorCode.downloadFailed, new Object[]{"Invalid file path: " + name});
            }
        }
        return name;
    }

    @Override
    public String getTicket() {
        try {
            return fileStorageService.getTicket();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{});
        }
    }

    @Override
    public boolean exists(String path) {
        try {
            return fileStorageService.exists(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed
                    , new Object[]{String.format("call FileServiceImpl#exist err found, path: %s", path)});
        }
    }

    @Override
    public long getFileSize(String path) {
        try {
            return fileStorageService.getFileSize(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed
                    , new Object[]{String.format("call FileServiceImpl#getFileSize err found, path: %s", path)});
        }
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        return upload(fileItem);
    }


    /**
     * Each preview method asks PreviewServiceFactory for a service bound to this instance on every
     * call and returns its result unchanged.
     */
    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        PreviewServiceFactory.getPreviewService(this).removePreview(id);
    }

    /**
     * Same as preview, but hands the caller's cached stream to the preview service.
     */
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
        return PreviewServiceFactory.getPreviewService(this)
                .previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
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
