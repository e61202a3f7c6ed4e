/*
 * Serializable carrier for one branch invocation. It holds the parameter type name, the parameters
 * as bytes and as a string, the bytes of a previous return value, and an Attachment. Plain getters
 * and setters; nothing checks that the byte and string forms agree.
 */
package kd.bos.kdtx.common.dto;

import java.io.Serializable;

import kd.bos.kdtx.common.invoke.Attachment;

public class BranchInvokerParam implements Serializable {
    /**
     * Fixed serialVersionUID. Changing it makes streams written with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4741133212062930678L;

    private String paramType;
    private byte[] parasBytes;
    private String paramStr;

    private byte[] lastReturn;

    private Attachment attachment;



    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public byte[] getParasBytes() {
        // Returns the stored array itself. A caller that changes it changes this object too.
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public String getParamStr() {
        return paramStr;
    }

    public void setParamStr(String paramStr) {
        this.paramStr = paramStr;
    }

    public byte[] getLastReturn() {
        return lastReturn;
    }

    public void setLastReturn(byte[] lastReturn) {
        this.lastReturn = lastReturn;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
}
