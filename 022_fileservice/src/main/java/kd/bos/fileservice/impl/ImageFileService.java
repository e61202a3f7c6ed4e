/*
 * Uses the "imageServer.url" setting, or the default server when that is empty.
 */
package kd.bos.fileservice.impl;

/**
 * 文件服务器上的图片文件服务, server setting "imageServer.url".
 */
public class ImageFileService extends AbstractFileService {

    public ImageFileService() {
        super("imageServer.url");
    }
}
