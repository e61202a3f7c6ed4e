/*
 * Each call returns a fresh random UUID string, so no two requests share a token.
 */
package kd.bos.cloudplatformApi;

import java.util.UUID;

/**
 * 请求令牌, 随 Postman-Token 请求头发送: 每次请求一个新的随机 UUID。
 * 网关的身份校验靠地址中的 client_id 与 client_secret。
 */
public class Auth {

    public static String getToken() {
        return UUID.randomUUID().toString();
    }
}
