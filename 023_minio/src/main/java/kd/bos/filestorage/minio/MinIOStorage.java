/*
 * Adapts the platform's file storage interface to MinIO. setConfig builds a BosMinIOClient from
 * the configuration. Each upload, read, delete and existence call then uses the configured
 * container as the bucket and a key normalized by getRealPath. The configuration and the client
 * are set together and shared by every call, so setConfig must run before any other method or the
 * client field is still null.
 */
package kd.bos.filestorage.minio;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.filestorage.minio.minioclient.BosMinIOClient;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;

public class MinIOStorage implements FileStorageService {

    private FileStorageConfig fileStorageConfig;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000; // connection timeout 15000ms
    private BosMinIOClient bosMinIOClient;

    public void setConfig(final FileStorageConfig fileStorageConfig) {
        this.fileStorageConfig = fileStorageConfig;
        // Replaces any earlier client, and the new client comes from the same configuration whose
        // container every later call uses as its bucket.
        this.bosMinIOClient = new BosMinIOClient(fileStorageConfig);
    }

    @Override
    public List<String> getForbiddenExtensions() {
        // A fresh empty list is returned on each call, so this service blocks no file extension.
        return new ArrayList<>();
    }

    @Override
    public String getTicket() {
        return null;
    }

    private String getRandomUploadBucket(String buckets) {
        String[] containerList = buckets.split(",");
        SecureRandom random = new SecureRandom();
        int index = random.nextInt(containerList.length);
        return containerList[index].trim();
    }

    @Override
    public String upload(final InputStream inputStream, final String filePath, final String fileName,
                         boolean isCreateNewFileWhenExists, Map<String, String> headers) throws Exception {
        // The normalized key, not the caller's path, is what gets stored and returned; getRealPath
        // leaves an already normalized key unchanged, so the other methods find the same object
        // with it.
        String filePath1 = getRealPath(filePath);
        bosMinIOClient.upload( fileStorageConfig.getContainer(), filePath1, inputStream, headers);
        return filePath1;
    }

    @Override
    public InputStream getInputStream(final String fullFilePath, final String userAgent) throws Exception {
        return bosMinIOClient.getInputStream(fileStorageConfig.getContainer(), getRealPath(fullFilePath));
    }

    @Override
    public void download(final String fullFilePath, final OutputStream outputStream, final String userAgent)
        throws Exception {
        bosMinIOClient.download(fileStorageConfig.getContainer(), getRealPath(fullFilePath), outputStream);
    }

    @Override
    public void delete(final String fullFilePath) throws Exception {
        bosMinIOClient.deleteFile(fileStorageConfig.getContainer(), getRealPath(fullFilePath));
    }

    @Override
    public boolean exists(final String fullFilePath) throws Exception {
        return bosMinIOClient.isFileExists(fileStorageConfig.getContainer(), getRealPath(fullFilePath));
    }

    @Override
    public void close() {

    }

    // Strips leading slashes and the container folder from the path, repeatedly
    private String getRealPath(String path) {
        // With container docs, /docs/docs/a.txt loses its slash and then the first docs, giving
        // /docs/a.txt; the recursion repeats both steps until only a.txt remains, because each
        // strip can expose another slash or prefix. A bare docs with no following slash is kept as
        // it is.
        if (path.startsWith("/")) {
            path = getRealPath(path.replaceFirst("^\\/", ""));
        }
        if (path.startsWith(fileStorageConfig.getContainer() + "/")) {
            path = getRealPath(path.replaceFirst("^" + fileStorageConfig.getContainer(), ""));
        }
        return path;
    }
}
