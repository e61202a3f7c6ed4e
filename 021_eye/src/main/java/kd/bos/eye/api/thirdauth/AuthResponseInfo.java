/*
 * Result of a third-party token check. Because code is a String, callers must compare it with the
 * text "0", not a number.
 */
package kd.bos.eye.api.thirdauth;

/** 第三方 token 校验的返回: code 为 "0" 表示通过 */
public class AuthResponseInfo {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
