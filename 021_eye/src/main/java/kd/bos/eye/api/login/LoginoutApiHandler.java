/*
 * Logs a user out. It reads the user name from the session for the request's auth token, then
 * removes that session and, if present, the one named by the KD_MONITOR_SESSION cookie. It clears
 * the auth cookie, writes a logout operation log, and replies with a success JSON.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;

import kd.bos.db.DB;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LoginoutApiHandler
        extends AbstractHttpHandler {
    public static final LoginoutApiHandler instance = new LoginoutApiHandler();

    public static final String SESSIONKEY = "KD_MONITOR_SESSION";
    private static final OpLogger opLogger = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange)
            throws IOException {
        ApiResponse response = new ApiResponse();
        response.setCode(0);
        response.setMsg("success");
        response.setData(null);

        // The user name must be read before the session is removed below, or it would no longer be
        // available for the log entry.
        String user = (String) SessionStore.get().get(EyeAuther.getToken(exchange)).get("user");
        String ip = OpLogUtil.getRemoteHost(exchange);
        SessionStore.get().remove(getToken(exchange));
        String sessionId = getSessionId(exchange);
        if (!StringUtils.isEmpty(sessionId)) {
            SessionStore.get().remove(sessionId);
        }

        String str = JSONUtils.toString(response);
        // An empty value with Max-Age=0 tells the browser to drop the auth cookie.
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=;path=/;Max-Age=0");

        opLogger.opLog(addLogoutLog(user, ip));
        writeJson(str, exchange);
    }

    /**
     * Spaces are stripped from each cookie item before matching, and the last matching item wins.
     * For "a=1; KD_MONITOR_SESSION=xyz" the result is "xyz". Null is returned when there is no
     * Cookie header or no match.
     */
    private static String getSessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (StringUtils.isEmpty(cookies)) {
            return null;
        }

        String sessionId = null;

        String[] cookiearry = cookies.split(";");
        for (String cookie : cookiearry) {
            cookie = cookie.replaceAll(" ", "");
            if (cookie.startsWith(SESSIONKEY + "=")) {
                sessionId = cookie.replace(SESSIONKEY + "=", "").replace(";", "");
            }
        }

        return sessionId;
    }

    private OpLogEntity addLogoutLog(String user, String ip) {
        OpLogEntity opLogEntity = new OpLogEntity();
        opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        opLogEntity.setUserName(user);
        opLogEntity.setOpTime(LocalDateTime.now());
        opLogEntity.setClientIp(ip);
        opLogEntity.setOpType(OpType.EXECUTE.getTypeDescription());
        opLogEntity.setOpObject("退出");
        opLogEntity.setDescription("退出成功");
        return opLogEntity;
    }
}
