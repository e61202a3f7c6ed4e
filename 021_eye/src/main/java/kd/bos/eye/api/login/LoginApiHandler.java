/*
 * Handles login requests for the monitor console. It parses a JSON username and password,
 * HTML-escapes both, rejects empty values, and checks an optional verify code taken from a cookie.
 * It then decrypts the password and authenticates through EyeAuther. On success it issues a token
 * and returns cluster, port and reporter settings, rewrites a stored password that is not yet in
 * PBKDF2 form, and records an operation log. On failure it returns the error count and a lock
 * message. A ThreadTruck flag marks the request as a login until the finally block closes it.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.db.DB;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LoginApiHandler implements HttpHandler {
    private static final OpLogger opLogger = OpLogManager.getLogger();
    /**
     * Shared by all requests; the handler keeps no per-request fields.
     */
    public static final LoginApiHandler instance = new LoginApiHandler();

    private String xssClean(String value) {
        if (value != null) {
            // "&" is replaced first so the entities added afterwards are not escaped again; "a<b"
            // becomes "a&lt;b". The password is escaped too, so a password containing these
            // characters reaches decryption and authentication in escaped form.
            return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&ocirc;");
        }

        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The flag lives in thread-local request context and is cleared by the close in the
            // finally block.
            ThreadTruck.put("monitor-requestContext-login", true);
            // Verify codes are checked unless this property is set to something other than "true",
            // case ignored.
            String verifyCodeEnableValue = System.getProperty("monitor.verifyCode.enable", "true");
            // This user is exempt from the password-expiry check below.
            String initUser = System.getProperty("monitor.user");
            boolean verifyCodeEnable = Boolean.parseBoolean(verifyCodeEnableValue);
            ApiResponse response = new ApiResponse();
            // Stays null unless login succeeds; writeJson adds the auth cookie and CSRF header
            // only when it is non-empty.
            String token = null;
            try {
                // A malformed body throws here and is reported through the outer catch with code
                // -1.
                UserRequeset request = (UserRequeset) ExchangeVueUtils.parsePostJson(exchange, UserRequeset.class);
                String user = request.getUsername();
                user = this.xssClean(user);
                String password = request.getPassword();
                password = this.xssClean(password);
                if (StringUtils.isEmpty(user)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(
                            BosRes.get("bos-eye", "LoginHandler_0", "用户名为空", new Object[0]));
                } else if (StringUtils.isEmpty(password)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(
                            BosRes.get("bos-eye", "LoginHandler_1", "密码为空", new Object[0]));
                } else if (!(verifyCodeEnable) || VerifyCodeHandler.checkVerifyCode(getVerifyCode(exchange), request.getLoginId())) {
                    String decryptPassword = MonitorLoginUtils.getDecryptPassword(user, password);
                    // A locked account fails even with the right password and falls into the error
                    // branch, which reports its count.
                    if (EyeAuther.checkUser(user, decryptPassword)
                            && !EyeAuther.isLocked(user)) {
                        Map data = new HashMap();
                        if (!(user.equals(initUser)) && EyeAuther.isExpirePassword(user)) {
                            response.setMsg(BosRes.get("bos-eye", "LoginHandler_6", "用户密码已过期", new Object[0]));
                            response.setCode(1);
                        } else {
                            // The token is issued before the expiry check passes only in this
                            // branch, so expired users never receive a cookie.
                            token = writeSession(user, decryptPassword);
                            // Integer.getInteger reads the system property, giving null when it is
                            // absent or not a number.
                            Integer webPort = Integer.getInteger("EYE_HTTP_PORT");
                            data.put("clusterName", Instance.getClusterName());
                            data.put("webPort", webPort);
                            data.put("circuitbreaker",System.getProperty("circuitbreaker.type","armor").toLowerCase());
                            data.put("traceType",System.getProperty("gov.trace.reporter.type","sword").toLowerCase());
                            response.setMsg("success");
                            response.setCode(0);
                            response.setData(data);
                            // Runs after a successful check, so the plain password written here is
                            // known to be correct.
                            editUserPassword(user, decryptPassword);
                            opLogger.opLog(addLoginLog(exchange, user, true));
                        }
                    } else {
                        response.setMsg(
                                BosRes.get("bos-eye", "LoginHandler_3", "用户不存在或者密码错误", new Object[0]));
                        response.setCode(1);
                        // The client receives the current failed-attempt count as data, for
                        // example 3 after three bad tries.
                        int errorTimes = getErrorTimes(user);
                        response.setData(Integer.valueOf(errorTimes));

                        boolean forbidden = EyeAuther.isForbidden(user);
                        if (forbidden) {
                            response.setMsg(
                                    BosRes.get("bos-eye", "LoginHandler_5", "用户：{0}登录错误次数达到{1}次，账户被锁定，请30分钟后再试", new Object[]{user, Integer.valueOf(errorTimes)}));
                        }
                        changeTips(forbidden, response, user, errorTimes);
                        opLogger.opLog(addLoginLog(exchange, user, false));
                    }
                } else {
                    response.setCode(1);
                    response.setData(Integer.valueOf(getErrorTimes(user)));
                    response.setMsg(
                            BosRes.get("bos-eye", "LoginHandler_4", "验证码错误", new Object[0]));
                }
            } catch (Exception e) {
                // Code -1 separates unexpected exceptions from validation or credential failures
                // (1) and success (0).
                response.setCode(-1);
                response.setMsg("login exception, message: " + e.getMessage());
            }

            String str = JSONUtils.toString(response);

            writeJson(str, exchange, token);
        } finally {
            ThreadTruck.current().close();
        }
    }

    private OpLogEntity addLoginLog(HttpExchange exchange, String user, boolean isSuccess) {
        OpLogEntity opLogEntity = new OpLogEntity();
        // Each log entry gets a fresh id generated for the T_MONITOR_OPLOG table.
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

    private int getErrorTimes(String userName) {
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-forbidden-account-" + userName;
        // The count is stored as a string under "monitor-forbidden-account-" plus the user name. A
        // missing or empty entry counts as 0, and a non-numeric one makes parseInt throw into the
        // handler's catch.
        String oldNum = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldNum)) {
            return 0;
        }
        return Integer.parseInt(oldNum);
    }

    private void changeTips(boolean forbidden, ApiResponse response, String user, int errorTimes) {
        if (forbidden)
            response.setMsg(
                    BosRes.get("bos-eye", "LoginHandler_5", "用户：{0}登录错误次数达到{1}次，账户被锁定，请30分钟后再试", new Object[]{user, Integer.valueOf(errorTimes)}));
    }

    private String writeSession(String user, String password) {
        return EyeAuther.newToken(user, password);
    }

    /**
     * The header is set before sendResponseHeaders because headers are frozen once it is called.
     * Status 202 is sent with the exact byte length, and closing the exchange ends the response.
     */
    protected void writeJson(String str, HttpExchange exchange, String token)
            throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");

        if (StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("Set-Cookie", getSafetyToken(token));
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }

        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String getSafetyToken(String token) {
        String safetyToken;
        // Boolean.getBoolean is true only when the property equals "true", case ignored. In that
        // case the cookie reads "<AUTH_TOKEN>=abc;path=/;secure;HttpOnly" for token "abc".
        if (Boolean.getBoolean("monitor.add.securehttponly.enable"))
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";path=/;secure;HttpOnly";
        else {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";path=/;HttpOnly";
        }
        return safetyToken;
    }

    private String getVerifyCode(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (StringUtils.isNotEmpty(cookies)) {
            String[] cookieItems = cookies.split(";");
            for (String item : cookieItems) {
                // The first cookie item containing "verifyCode" anywhere in it wins. For "a=1;
                // verifyCode=1234" the value is "1234". A value with "=" inside is cut at the
                // first "=", and an item without "=" throws into the handler's catch.
                if (item.contains("verifyCode")) {
                    String[] split = item.split("=");
                    return split[1];
                }
            }
        }
        return "ERROR";
    }

    private void editUserPassword(String userName, String password) {
        String model = System.getProperty("monitor.dev.model");
        // Skipped when no database is configured or in debug mode, since there is then no user
        // table to update.
        if ((!DBHelper.dbIsConfigured()) || ("debug".equals(model))) {
            return;
        }
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        if (user == null) {
            return;
        }
        // Already in PBKDF2 form, so nothing to rewrite. Only older-format stored passwords are
        // replaced.
        if (PBKDF2Util.isEncryptByPbkdf2(user.getUserPassword())) {
            return;
        }
        // Every other field is copied from the stored user, so editUser receives the existing
        // values alongside the new password.
        UserRequest userRequest = new UserRequest();
        userRequest.setId(user.getId());
        userRequest.setUserName(user.getUserName());
        userRequest.setUserPassword(password);
        userRequest.setExpireDate(user.getExpireDate());
        userRequest.setUserDescription(user.getUserDescription());
        userRequest.setUserRole(user.getUserRole());
        userRequest.setUserSource(user.getUserSource());
        userDao.editUser(userRequest);
    }
}
