/*
 * Handles a third-party single sign-on POST in stages: it checks the monitor account in the
 * request body against the health-check configuration, then requires the named client to have
 * third-party login enabled and the caller's IP on that client's whitelist, and finally validates
 * the supplied token through CosmiceyeAuth. On success it opens a client session keyed by the
 * local form of the token. Every outcome of the remote token check, including no reply, is written
 * to the operation log. All paths end in writeJson, which returns the ApiResponse as JSON and,
 * when a token was read, adds the auth cookie and a CSRF header.
 */
package kd.bos.eye.api.sso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class SsoLoginApiHandler implements HttpHandler {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    /**
     * Shared instance; the only fields are static, so no per-request state is kept and one object
     * can serve every exchange.
     */
    public static final SsoLoginApiHandler instance = new SsoLoginApiHandler();

    /**
     * 处理微星联登
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Codes set below: 0 for success, 1 for a disabled client, a blocked IP, an empty token or
        // no remote reply, -1 for wrong monitor credentials or any exception, and otherwise the
        // remote errcode.
        ApiResponse response = new ApiResponse();
        // Declared outside the try so writeJson can read it. It is assigned only after the client
        // and IP checks pass, so earlier failures send no cookie.
        String token = null;
        try {

            // A body that cannot be parsed throws, and the catch below reports it as code -1.
            SsoRequeset request = ExchangeVueUtils.parsePostJson(exchange, SsoRequeset.class);

            Map<String, Object> auth = request.getAuth();

            // A value that is not a String throws ClassCastException, which also ends up as code
            // -1 with the exception message.
            String userName = auth == null ? null : (String) auth.get("username");
            String passwd = auth == null ? null : (String) auth.get("password");

            if (auth == null || StringUtils.isEmpty(userName) || StringUtils.isEmpty(passwd)) {
                throw new IllegalArgumentException("auth message is null, access denied");
            }

            // The password arrives encoded and is decoded before it is compared with the monitor
            // account. A mismatch skips all later checks.
            if (HealthCheckConfig.checkAuth(userName, Encrypters.decode(passwd))) {
                String client = request.getClient();
                /**
                 * 验证当前客户端是否开启第三方登录
                 */
                if (!WhitelistVerify.isClientEnable(client)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(BosRes.get("bos-eye", "SsoLoginHandler_0", "第三方登录未开启"));
                } else {
                    /**
                     * 验证当前ip是否在白名单内
                     */
                    String clientRemoteIp = OpLogUtil.getRemoteHost(exchange);
                    // The IP comes from OpLogUtil.getRemoteHost, the same source the login log
                    // entry uses.
                    if (!WhitelistVerify.isClientWhite(client, clientRemoteIp)) {
                        response.setCode(1);
                        response.setData(null);
                        response.setMsg(BosRes.get("bos-eye", "SsoLoginHandler_1", "第三方登录白名单限制,请求ip:{0}", clientRemoteIp));
                    } else {

                        token = request.getToken();


                        if (StringUtils.isEmpty(token)) {
                            response.setCode(1);
                            response.setData(null);
                            response.setMsg(BosRes.get("bos-eye", "SsoLoginHandler_2", "token为空"));
                        } else {

                            // A null result means the remote check gave no usable reply and is
                            // reported as code 1. An errcode of 0 means the token was accepted.
                            CosmiceyeResponse rs = CosmiceyeAuth.get().auth(token);
                            if (rs != null) {
                                //验证成功时（返回0）
                                if (rs.getErrcode() == 0) {
                                    //写入session，返回成功，写入登录日志
                                    writeSession(token, client);
                                    response.setMsg("success");
                                    response.setCode(0);

                                    //登录日志
                                    opLogger.opLog(addLoginLog(exchange, client, true));
                                } else {
                                    // The remote errcode and description are passed to the caller
                                    // unchanged.
                                    response.setCode(rs.getErrcode());
                                    response.setMsg(rs.getDescription());

                                    //登录失败日志
                                    opLogger.opLog(addLoginLog(exchange, client, false));
                                }
                            } else {
                                response.setCode(1);
                                response.setMsg(BosRes.get("bos-eye", "SsoLoginHandler_3", "第三方鉴权请求异常"));

                                //登录失败日志
                                opLogger.opLog(addLoginLog(exchange, client, false));
                            }
                        }
                    }
                }

            } else {
                response.setCode(-1);
                response.setMsg("[ERROR] access denied,user and password doesn't match,please check monitor configuration ");
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("SsoLogin exception, message: " + e.getMessage());
        }
        // Serialised after the try so every outcome, exceptions included, reaches the client as
        // JSON with HTTP 200. The result is carried only in code.
        String json = JSONUtils.toString(response);
        //token认证 set-cookie
        writeJson(json, exchange, token);
    }

    /**
     * 写入session
     **/
    private void writeSession(String token, String client) {
        // The session is keyed by the local token form. writeJson passes the same form to
        // getCsrfToken, so the two lookups match.
        String localToken = CosmiceyeAuth.get().formatLocalToken(token);

        EyeAuther.createClientSession(localToken, client);
    }

    /**
     * 登录时候添加登录日志
     *
     * @param isSuccess 是否登录成功
     */
    private OpLogEntity addLoginLog(HttpExchange exchange, String user, boolean isSuccess) {
        // The client identifier, not the monitor user name, is recorded as the user. The id is
        // generated for the T_MONITOR_OPLOG table.
        OpLogEntity opLogEntity = new OpLogEntity();
        opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        opLogEntity.setUserName(user);
        opLogEntity.setOpTime(LocalDateTime.now());
        opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
        opLogEntity.setOpType(OpType.EXECUTE.getTypeDescription());
        opLogEntity.setOpObject("登录");
        if (isSuccess) {
            opLogEntity.setDescription("登录成功");
        } else {
            opLogEntity.setDescription("登录失败");
        }
        return opLogEntity;
    }

    /**
     * Sends the body as UTF-8 with status 200 and closes the exchange. All headers must be added
     * before sendResponseHeaders, because they go out with it. A non-empty token adds the auth
     * cookie and a monitor-csrf-token header derived from the local token form.
     */
    protected void writeJson(String json, final HttpExchange exchange, String token) throws IOException {

        byte[] bytes = json.getBytes("UTF-8");
        // 发送到客户端也要用UTF-8
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        if (StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("Set-Cookie", getSafetyToken(token));
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(CosmiceyeAuth.get().formatLocalToken(token)));
        }
        // 发送应答的头，必须写发送应答的头响应码，否则其他内容不能显示
        exchange.sendResponseHeaders(200, bytes.length);// 表示成功
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Builds the Set-Cookie value. Boolean.getBoolean reads the system property, so secure and
     * HttpOnly are added only when it is set to true. For token abc the plain form is the
     * AUTH_TOKEN name followed by =abc;path=/.
     */
    private String getSafetyToken(final String newToken) {
        String safetyToken = null;
        if (Boolean.getBoolean("monitor.add.securehttponly.enable")) {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + newToken + ";path=/;secure;HttpOnly";
        } else {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + newToken + ";path=/";
        }
        return safetyToken;
    }
}
