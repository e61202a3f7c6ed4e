/*
 * Checks a logged-in user's password again before a sensitive action and answers with an
 * ApiResponse JSON. The user name comes from the session that the request token points to, so the
 * request body only carries the password. Checks run in a fixed order: empty password, then
 * account lock, then the decrypted password. Because of that order, a locked account is refused
 * before its password is ever checked.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.login.UserRequeset;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 二次认证: 已登录用户在敏感操作前再次输入密码(与登录一样用 getPublicKey?key=用户名 的公钥加密)。
 * 密码错误计入登录失败次数, 账户锁定期内不能通过。
 */
public class SecondAuthHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Code 0 means passed, 1 means refused (empty, locked or wrong), and -1 means an
        // exception; the response is written in every case.
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> info = SessionStore.get().get(getToken(exchange));
            String user = info.get("user");
            UserRequeset request = ExchangeVueUtils.parsePostJson(exchange, UserRequeset.class);
            if (StringUtils.isEmpty(request.getPassword())) {
                response.setCode(1);
                response.setMsg(BosRes.get("bos-eye", "LoginHandler_1", "密码为空"));
            } else if (EyeAuther.isLocked(user)) {
                response.setCode(1);
                // The error count in the message is read from the system property
                // monitor.login.errorTimes and defaults to 8; the 30-minute wait is fixed text in
                // the message.
                response.setMsg(BosRes.get("bos-eye", "LoginHandler_5", "用户：{0}登录错误次数达到{1}次，账户被锁定，请30分钟后再试",
                        user, Integer.getInteger("monitor.login.errorTimes", 8)));
            } else if (EyeAuther.checkUser(user, MonitorLoginUtils.getDecryptPassword(user, request.getPassword()))) {
                response.setCode(0);
                response.setMsg("success");
            } else {
                response.setCode(1);
                response.setMsg(BosRes.get("bos-eye", "LoginHandler_3", "用户不存在或者密码错误"));
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("second auth exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
