/*
 * Enum of the third-party login clients, each paired with the lowercase key used to refer to it.
 */
package kd.bos.eye.api.sso;

/**
 * 第三方联登的客户端
 */
public enum SsoClients {
    COSMICEYE("cosmiceye");

    private final String name;

    SsoClients(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
