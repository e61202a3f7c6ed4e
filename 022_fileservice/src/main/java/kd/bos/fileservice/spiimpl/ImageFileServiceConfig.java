/*
 * Reads the same settings as the attachment files under the "imageServer.fileStorage." keys.
 */
package kd.bos.fileservice.spiimpl;

/**
 * Storage settings of the image files: imageServer.fileStorage.*.
 */
public class ImageFileServiceConfig extends AttachmentFileServiceConfig {
    public ImageFileServiceConfig() {
        super("imageServer");
    }
}
