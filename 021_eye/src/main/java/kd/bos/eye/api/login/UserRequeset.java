/*
 * Plain holder for a login request body: the username, the password still RSA-encrypted, and the
 * loginId under which a verify code was issued.
 */
package kd.bos.eye.api.login;

/** 登录请求: 用户名、RSA 加密的密码和验证码的 loginId */
public class UserRequeset {
    private String username;
    private String password;
    private String loginId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}
