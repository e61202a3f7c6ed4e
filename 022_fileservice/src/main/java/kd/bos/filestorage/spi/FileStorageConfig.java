/*
 * Plain mutable holder for the settings a FileStorageService receives through setConfig. Every
 * field starts as null or 0, and no value is checked here, so each storage backend decides what an
 * unset container, URL, user name or password means for it.
 */
package kd.bos.filestorage.spi;

/**
 * Settings handed to a {@link FileStorageService}: container (bucket), server URL, credentials and
 * the upload size limit.
 */
public class FileStorageConfig {
    private String container;
    private String fileServerHttpUrl;
    private String authUserName;
    private String authPassword;
    /**
     * Stays 0 until setMaxUploadSize is called; no range is enforced here.
     */
    private int maxUploadSize;

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getFileServerHttpUrl() {
        return fileServerHttpUrl;
    }

    public void setFileServerHttpUrl(String fileServerHttpUrl) {
        this.fileServerHttpUrl = fileServerHttpUrl;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public int getMaxUploadSize() {
        return maxUploadSize;
    }

    public void setMaxUploadSize(int maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }
}
