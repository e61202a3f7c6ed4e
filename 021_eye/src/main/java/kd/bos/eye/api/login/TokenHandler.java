/*
 * Reports whether the request carries a valid login token, always with code 0, so the caller reads
 * the answer from data. When the token is valid, it also returns the CSRF token derived from that
 * login token in a response header.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 请求是否带有有效的登录令牌: data 为 true/false; 有效时回写 CSRF 令牌头
 */
public class TokenHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean hasToken = EyeAuther.check(exchange);
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(hasToken);
        // The header is added only for a valid token, and before the response is written, since
        // headers cannot change once sent.
        if (hasToken) {
            exchange.getResponseHeaders().add(EyeAuther.CSRF_TOKEN, EyeAuther.getCsrfToken(EyeAuther.getToken(exchange)));
        }
        AbstractHttpHandler.write(JSONUtils.toString(response), "application/json; charset=UTF-8", HttpURLConnection.HTTP_ACCEPTED, exchange);
    }
}
