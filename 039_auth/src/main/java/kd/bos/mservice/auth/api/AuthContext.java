/*
 * Holds the authentication type shared by every authentication context, and is serializable.
 * Whether user-token authentication is enabled is fixed when each instance is created: it is false
 * when the isTianshu system property is "true".
 */
package kd.bos.mservice.auth.api;

import java.io.Serializable;

import kd.bos.mservice.auth.util.AuthUtils;

/**
 * 签名认证信息类
 *
 */
public abstract class AuthContext  implements Serializable{

    private static final long serialVersionUID = -2415878106830201727L;
    /**
     * 认证类型
     */
    private String authType;
    
    /**
     * 是否启用用户令牌认证, 天枢服务下不启用
     */
    private boolean enableUserTokenAuth = !AuthUtils.isTianShuService();

    /**
     * 获取authType
     *
     * @return
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * 设置authType
     *
     * @param authType
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public boolean isEnableUserTokenAuth() {
        return enableUserTokenAuth;
    }
    
}
