/*
 * Reads one tenant's storage settings under "<prefix>.fileStorage." into a FileStorageConfig. The
 * password is decoded, and the upload limit is parsed with a default.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.encrypt.Encrypters;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

import static kd.bos.fileservice.FileServiceFactory.getPropertyByTenant;

/**
 * Storage settings of the attachment files, per tenant: attachmentServer.fileStorage.container,
 * .url, .username, .password (encoded) and .maxUploadSize.
 */
public class AttachmentFileServiceConfig {
    private final String prefix;

    public AttachmentFileServiceConfig() {
        this("attachmentServer");
    }

    protected AttachmentFileServiceConfig(String prefix) {
        // For example, the prefix "attachmentServer" gives keys such as
        // "attachmentServer.fileStorage.url".
        this.prefix = prefix + ".fileStorage.";
    }

    public FileStorageConfig getConfig() {
        FileStorageConfig config = new FileStorageConfig();
        config.setContainer(getPropertyByTenant(prefix + "container"));
        config.setFileServerHttpUrl(getPropertyByTenant(prefix + "url"));
        config.setAuthUserName(getPropertyByTenant(prefix + "username"));
        String password = getPropertyByTenant(prefix + "password");
        // Only a non-empty password is decoded; null or empty is passed on as it is.
        config.setAuthPassword(StringUtils.isEmpty(password) ? password : Encrypters.decode(password));
        String maxUploadSize = getPropertyByTenant(prefix + "maxUploadSize");
        // An empty setting means Integer.MAX_VALUE; a non-numeric value makes parseInt throw
        // NumberFormatException.
        config.setMaxUploadSize(StringUtils.isEmpty(maxUploadSize) ? Integer.MAX_VALUE : Integer.parseInt(maxUploadSize));
        return config;
    }
}
