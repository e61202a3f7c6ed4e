/*
 * Reads the same settings as the attachment files under the "ereceipt.fileStorage." keys.
 */
package kd.bos.fileservice.spiimpl;

/**
 * Storage settings of the e-receipt files: ereceipt.fileStorage.*.
 */
public class EreceiptFileServiceConfig extends AttachmentFileServiceConfig {
    public EreceiptFileServiceConfig() {
        super("ereceipt");
    }
}
