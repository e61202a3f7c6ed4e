/*
 * Extends the user fields with a request type and the old password, so one posted body describes
 * both the user and the change to make.
 */
package kd.bos.eye.api.permission.entity;

/** 用户配置请求 */
public class UserRequest extends User {
    private String requestType;
    /**
     * Sits beside userPassword so a change of password can carry both the current and the new
     * value.
     */
    private String userOldPassword;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getUserOldPassword() {
        return userOldPassword;
    }

    public void setUserOldPassword(String userOldPassword) {
        this.userOldPassword = userOldPassword;
    }
}
