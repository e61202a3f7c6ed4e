/*
 * Answers a POST asking whether the current session holds a named permission, and always writes a
 * JSON ApiResponse where code 0 means granted. The body is parsed into CheckPermissionRequeset and
 * the token is taken from EyeAuther. The session entry in SessionStore then decides the path: only
 * CosmicEye logins are checked remotely through CosmiceyeAuth. Debug mode and every other login
 * type are granted at once, and any exception becomes code -1 carrying its message.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 校验第三方接口权限（宇宙之眼）
 *
 */
public class CheckpermissionApiHandler extends AbstractHttpHandler {

    /**
     * One shared instance; the handler has no fields, so it can serve every exchange.
     */
    public static final CheckpermissionApiHandler instance = new CheckpermissionApiHandler();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {
            CheckPermissionRequeset request = (CheckPermissionRequeset) ExchangeVueUtils.parsePostJson(exchange, CheckPermissionRequeset.class);
            String token = EyeAuther.getToken(exchange);
            String permission = request.getPermission();

            // When the system property monitor.dev.model is "debug", every permission is granted
            // without reading the session.
            String model = System.getProperty("monitor.dev.model");
            if ("debug".equals(model)) {
                response.setMsg("success");
                response.setCode(0);
            } else {
                // The session map is found by token, and its "logintype" entry chooses between the
                // remote check and the local grant.
                Map<String, String> info = SessionStore.get().get(token);
                String logintype = info.get("logintype");
                if (logintype.equals(SsoClients.COSMICEYE.getName())) {
                    CosmiceyeResponse rs =  CosmiceyeAuth.get().checkpermission(token, permission);
                    // A null reply from CosmiceyeAuth is reported as code 1 with a localized
                    // message, which tells it apart from the remote side's own error codes.
                    if (rs != null) {
                        if (rs.getErrcode() == 0) {
                            response.setMsg("success");
                            response.setCode(0);
                        } else {
                            // A non-zero errcode is passed through as the response code, with the
                            // remote description as the message.
                            response.setCode(rs.getErrcode());
                            response.setMsg(rs.getDescription());
                            response.setData(null);
                        }
                    } else {
                        response.setCode(1);
                        response.setMsg(BosRes.get("bos-eye","SsoLoginHandler_3","第三方鉴权请求异常"));
                    }
                } else {
                    response.setMsg("success");
                    response.setCode(0);
                }
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("SsoCheckpermission exception, message: " + e.getMessage());
        }
        // Serializing after the try block means both the success path and the failure path write a
        // reply.
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }
}
