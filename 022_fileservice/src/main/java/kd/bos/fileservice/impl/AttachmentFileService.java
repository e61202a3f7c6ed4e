/*
 * Uses the "attachmentServer.url" setting, or the default server when that is empty.
 */
package kd.bos.fileservice.impl;

/**
 * 文件服务器上的附件文件服务, server setting "attachmentServer.url".
 */
public class AttachmentFileService extends AbstractFileService {

    public AttachmentFileService() {
        super("attachmentServer.url");
    }
}
