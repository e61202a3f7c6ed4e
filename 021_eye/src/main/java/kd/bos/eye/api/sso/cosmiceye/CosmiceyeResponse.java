/*
 * Reply from the ops platform's auth and permission calls. Success is errcode 0, and data must be
 * a JSON object because it is held as a Map.
 */
package kd.bos.eye.api.sso.cosmiceye;

import java.util.Map;

/**
 * 运维平台鉴权接口的返回: errcode 为 0 表示成功, data 为对象
 */
@SuppressWarnings("rawtypes")
public class CosmiceyeResponse {
    private int errcode;
    private String description;
    /**
     * Raw Map, hence the suppressed rawtypes warning; callers cast the values they read.
     */
    private Map data;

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

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }
}
