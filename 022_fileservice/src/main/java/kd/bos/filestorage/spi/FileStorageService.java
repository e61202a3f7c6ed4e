/*
 * Defines the contract a storage backend fulfils. It receives its FileStorageConfig through
 * setConfig, then stores, reads, checks and removes files addressed by full path. It also reports
 * a ticket and the extensions it refuses or allows. Only the file size and the allowed-extension
 * list have defaults; every other method must be supplied by the backend.
 */
package kd.bos.filestorage.spi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pluggable storage behind FileServiceImpl, loaded by class name (public no-argument constructor).
 */
public interface FileStorageService {

    /**
     * This interface hands settings to a backend only through this call, and any FileStorageConfig
     * field may be unset.
     */
    void setConfig(FileStorageConfig fileStorageConfig);

    /**
     * @return the path under which the file can be read again
     */
    String upload(InputStream inputStream, String filePath, String fileName,
                  boolean isCreateNewFileWhenExists, Map<String, String> headers) throws Exception;

    void download(String fullFilePath, OutputStream outputStream, String userAgent) throws Exception;

    /**
     * The returned stream belongs to the caller, who must close it.
     */
    InputStream getInputStream(String fullFilePath, String userAgent) throws Exception;

    void delete(String fullFilePath) throws Exception;

    boolean exists(String fullFilePath) throws Exception;

    /**
     * -1 when the storage cannot tell the size.
     */
    default long getFileSize(String fullFilePath) throws Exception {
        return -1;
    }

    String getTicket();

    /**
     * Unlike getAllowExtensions, this has no default, so every backend supplies its own list of
     * refused extensions.
     */
    List<String> getForbiddenExtensions();

    /**
     * An empty list puts no restriction on extensions.
     */
    default List<String> getAllowExtensions() {
        return Collections.emptyList();
    }

    void close();
}
