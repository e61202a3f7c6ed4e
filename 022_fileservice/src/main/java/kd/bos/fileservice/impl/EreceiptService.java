/*
 * Uses the "ereceiptServer.url" setting, or the default server when that is empty.
 */
package kd.bos.fileservice.impl;

/**
 * 文件服务器上的电子回单文件服务, server setting "ereceiptServer.url".
 */
public class EreceiptService extends AbstractFileService {

    public EreceiptService() {
        super("ereceiptServer.url");
    }
}
