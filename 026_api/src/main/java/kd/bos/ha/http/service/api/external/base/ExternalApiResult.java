/*
 * Immutable answer of the external APIs, built only through the two factories, so a success always
 * carries code 200 and an error never carries data.
 */
package kd.bos.ha.http.service.api.external.base;

/**
 * The answer of an external API: an HTTP-style code (200 on success), a message and the data.
 */
public class ExternalApiResult {

    private final int code;

    private final String msg;

    private final Object data;

    private ExternalApiResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * code is also the HTTP status that writeJson sends.
     */
    public static ExternalApiResult error(int code, String msg) {
        return new ExternalApiResult(code, msg, null);
    }

    public static ExternalApiResult success(Object data, String msg) {
        return new ExternalApiResult(200, msg, data);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
