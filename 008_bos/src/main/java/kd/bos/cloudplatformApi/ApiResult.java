/*
 * Holds a log gateway reply: an error code, its description and a data map, all set only through
 * the constructor and read through getters.
 */
package kd.bos.cloudplatformApi;

import java.util.Map;

/**
 * 日志网关的返回结果
 */
public class ApiResult {
    private Integer errcode;
    private String description;
    private Map<String, Object> data;

    public ApiResult(Integer errcode, String description, Map<String, Object> data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public Integer getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
