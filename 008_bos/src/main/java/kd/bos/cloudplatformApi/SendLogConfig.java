/*
 * Builds the user log gateway address with client credentials as query parameters, and the fixed
 * request headers sent with it.
 */
package kd.bos.cloudplatformApi;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户日志网关的地址与请求头
 */
public class SendLogConfig {
    /** 网关地址的系统属性 */
    public static final String KEY_URL = "cloudplatform.userlog.url";
    public static final String DEFAULT_URL = "http://log.vendor.example/kdcs/userlog/log/json";

    /**
     * The system property replaces the default base address; client_id and client_secret are
     * appended as they are, so a null id appears as the text null.
     */
    public String getUrl(Integer client_id, String client_secret) {
        return System.getProperty(KEY_URL, DEFAULT_URL) + "?client_id=" + client_id + "&client_secret=" + client_secret;
    }

    /**
     * A new map per call, since each carries a new token from Auth.getToken.
     */
    public Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Connection", "Keep-Alive");
        header.put("Charset", "UTF-8");
        header.put("Host", "gateway.vendor.example");
        header.put("content-Type", "application/json");
        header.put("Cache-Control", "no-cache");
        header.put("Postman-Token", Auth.getToken());
        return header;
    }
}
