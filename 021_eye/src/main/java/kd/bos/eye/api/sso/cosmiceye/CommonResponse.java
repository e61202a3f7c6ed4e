/*
 * Generic reply from the ops platform. data is a plain Object so lists, numbers or objects from
 * the PromQL calls can all be parsed into it.
 */
package kd.bos.eye.api.sso.cosmiceye;

/**
 * 运维平台接口的通用返回: errcode 为 0 表示成功
 */
public class CommonResponse {
    /**
     * 0 means success; any other value is a failure code whose text is in description.
     */
    private int errcode;
    private String description;
    private Object data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
