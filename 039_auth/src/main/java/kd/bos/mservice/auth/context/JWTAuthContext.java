/*
 * JWT-type authentication context that carries the signed token string. The type code is set by
 * whoever builds the context, not by this class.
 */
package kd.bos.mservice.auth.context;

import kd.bos.mservice.auth.api.AuthContext;

/**
 * JWT认证信息
 *
 */
public class JWTAuthContext extends AuthContext {

    private String jwtToken;

    public static JWTAuthContext create(){
        return new JWTAuthContext();
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }


}
