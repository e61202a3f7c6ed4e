/*
 * Serves user management and the current-user info for the monitoring UI, always replying with a
 * JSON ApiResponse. The session map is found by token first. CosmicEye logins and setups with no
 * database get fixed replies without reading the body. Otherwise a UserRequest is parsed,
 * permission is checked on "user:" plus the target name, and requestType picks one of these
 * actions: a duplicate check, the current user's info, or add/edit/delete/edit-password followed
 * by a filtered user list and all roles. Password changes are verified through checkPassword, and
 * isDisableChangePassword counts each change attempt in the session cache.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.RequestTypeEnum;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 系统用户增删改查
 */
public class UserHandler extends AbstractHttpHandler {
    /**
     * Static loggers: opLogger records user-visible operations, and log records failures in the
     * catch block.
     */
    private final static OpLogger opLogger = OpLogManager.getLogger();
    private final static Log log = LogFactory.getLog(UserHandler.class);
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The session entry read here supplies logintype, user, isFirstLogin and isExpired to
        // every branch below.
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);

        ApiResponse<Object> response = new ApiResponse<>();
        UserDao userDao = new UserDao();
        Map<String, Object> map = new HashMap<>(4);

        // 如果CosmicEye登录无数据库，不需要查该表数据
        if (userInfo.get("logintype").equals(SsoClients.COSMICEYE.getName())) {
            // This reply is built without a database: the user name is fixed to "admin", and only
            // isFirstLogin is copied from the session.
            map.put("isConfiged", "false");
            map.put("isNewUser", "false");
            map.put("isFirstLogin", userInfo.get("isFirstLogin"));
            map.put("isExpirePassword", "false");
            User user = new User();
            user.setUserName("admin");
            map.put("userInfo", user);
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        // Checked before the body is parsed, so without a database the request content is never
        // read.
        if (!DBHelper.dbIsConfigured()) {
            map.put("isConfiged", "false");
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        try {
            UserRequest userRequest = ExchangeVueUtils.parseJsonFromPost(exchange, UserRequest.class);
            if (userRequest == null) {
                return;
            }
            String requestType = userRequest.getRequestType();
            // The initial user from the monitor.user property is protected from deletion and
            // hidden from other users' lists.
            String initUser = System.getProperty("monitor.user");
            // The permission resource joins "user:" with the target name, so the check can differ
            // for each user.
            if (!EyeAuther.checkPermission(exchange,"user:" + userRequest.getUserName(), requestType)) {
                throw new KDException("No permission!");
            }

            if (RequestTypeEnum.USER_LIST_IS_DUPLICATE.getRequestType().equals(requestType)) {
                map.put("isDuplicateUser", userDao.isDuplicateUser(userRequest));
            } else {
                if (RequestTypeEnum.USER_LIST_INFO.getRequestType().equals(requestType)) {
                    // The info request describes the logged-in session user, not the userName sent
                    // in the request.
                    String userName = userInfo.get("user");
                    // 初始用户在调试模式下，不需要查询数据库
                    if (checkDebugModeEdit(userName)) {
                        // In debug mode the initial user gets a reply built without reading the
                        // user table.
                        map.put("isNewUser", "false");
                        map.put("isDebugMode", "true");
                        User user = new User();
                        user.setUserName(userName);
                        map.put("userInfo", user);
                        response.setCode(0);
                        response.setData(map);
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                    User user = userDao.getUserByName(userName);
                    // A stored password ending in "_NEW" marks the user as new. The password is
                    // then nulled so it is never serialized into the reply.
                    String isNewUser = user.getUserPassword().endsWith("_NEW") ? "true" : "false";
                    map.put("isNewUser", isNewUser);
                    user.setUserPassword(null);
                    map.put("userInfo", user);
                    map.put("isFirstLogin", userInfo.get("isFirstLogin"));
                    map.put("isExpirePassword",userInfo.get("isExpired"));

                    map.put("isConfiged", "true");
                } else {
                    if (RequestTypeEnum.USER_LIST_ADD.getRequestType().equals(requestType)) {
                        String userName = userRequest.getUserName();
                        // Names of 6 to 32 characters, both ends included, are accepted; a
                        // 5-character name throws, and the reply becomes code -1.
                        if (userName.length() < 6 || userName.length() > 32) {
                            throw new KDException("The length of username is limited 6-32!");
                        }
                        // The client sends the password in encrypted form; it is decrypted with
                        // the user name as input before being stored.
                        userRequest.setUserPassword(MonitorLoginUtils.getDecryptPassword(userRequest.getUserName(), userRequest.getUserPassword()));
                        userDao.addUser(userRequest);
                    }
                    if (RequestTypeEnum.USER_LIST_EDIT.getRequestType().equals(requestType)) {
                        String userName = userRequest.getUserName();

                        // 未填写密码时只编辑用户信息
                        if (StringUtils.isEmpty(userRequest.getUserPassword())) {
                            // An empty password field means only the profile is updated; the
                            // old-password and attempt checks are skipped.
                            userDao.editUser(userRequest);
                        } else {
                            // Both the new and the old password arrive encrypted and are decrypted
                            // the same way as on add.
                            String password = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserPassword());
                            String oldPassword = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserOldPassword());
                            String mp = System.getProperty("monitor.password");
                            mp = Encrypters.decode(mp);
                            // The old password must match the current one, and the new one must
                            // differ from it. Both checks use checkPassword, so the initial user's
                            // first login compares against the configured password.
                            boolean oldPasswordIsTrue = checkPassword(userInfo, userName, oldPassword);
                            boolean isUsedPassword = checkPassword(userInfo, userName, password);
                            // 新密码不能为用户当前的密码（首次登录的初始用户为配置文件的初始密码）
                            // 判断是否禁用更改密码，更改次数达到Integer.getInteger("monitor.login.errorTimes", 8)后，24小时内禁止更改密码
                            boolean isDisableChangePassword = isDisableChangePassword(userName);
                            // The password changes only when all three conditions hold.
                            // isDisableChangePassword is called on every attempt, so successful
                            // changes also count toward the limit.
                            if (!isUsedPassword && oldPasswordIsTrue && !isDisableChangePassword) {
                                userRequest.setUserPassword(password);
                                // For a session marked expired, the new expiry date is today plus
                                // 180 days, written as yyyy-MM-dd.
                                if ("true".equals(userInfo.get("isExpired"))) {
                                    // 获取当前日期
                                    LocalDate now = LocalDate.now();
                                    // 当前日期180天后
                                    LocalDate expireDate = now.plusDays(180);
                                    // 格式化日期
                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                    userRequest.setExpireDate(formatter.format(expireDate));
                                }
                                // Not reached when any check fails; the three flags below are
                                // still returned either way.
                                userDao.editUserPassword(userRequest);
                            }
                            // 这三个字段，前端只代表输入结果，如果为true，只能说明更改输入错误，如果为false，也不代表更改完成
                            map.put("isUsedPassword", isUsedPassword);
                            // Together with isUsedPassword and isDisableChangePassword, this tells
                            // the UI which check rejected the change.
                            map.put("oldPasswordIsTrue", oldPasswordIsTrue);
                            map.put("isDisableChangePassword", isDisableChangePassword);
                        }
                    }
                    if (RequestTypeEnum.USER_LIST_DELETE.getRequestType().equals(requestType)) {
                        // Deleting the initial user is refused: cantDel is set, and the list is
                        // still returned.
                        if (userRequest.getUserName().equals(initUser)) {
                            map.put("cantDel", "true");
                        } else {
                            userDao.deleteUser(userRequest);
                        }
                    }
                    if (RequestTypeEnum.USER_LIST_EDIT_PASSWORD.getRequestType().equals(requestType)) {
                        String userName = userRequest.getUserName();
                        // Unlike the edit path, this type checks only that the new password
                        // differs from the current one; it needs no old password and has no
                        // attempt counter.
                        String password = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserPassword());
                        boolean isUsedPassword = checkPassword(userInfo, userName, password);
                        if (!isUsedPassword) {
                            userRequest.setUserPassword(password);
                            userDao.editUserPassword(userRequest);
                        }
                        map.put("isUsedPassword", isUsedPassword);
                    }
                    // Read after the mutations above, so the list reflects this request's change.
                    List<User> userList = userDao.getUserList();

                    // 获取所有角色
                    List<String> roleList = userDao.getRoleList();

                    // 是否首次登陆,
                    if ("true".equals(userInfo.get("isFirstLogin"))) {
                        // A first-login session sees only its own entry in the list.
                        userList = userList.stream().filter(user -> user.getUserName().equals(userInfo.get("user"))).collect(Collectors.toList());
                    }
                    // 非初始用户，不能查看初始用户
                    if (!initUser.equals(userInfo.get("user"))) {
                        // Users other than the initial user never see the initial user. For a
                        // first-login user who is not the initial user, both filters apply and the
                        // result is just that user.
                        userList = userList.stream().filter(user -> !user.getUserName().equals(initUser)).collect(Collectors.toList());
                    }
                    map.put("isFirstLogin", userInfo.get("isFirstLogin"));
                    map.put("isExpirePassword",userInfo.get("isExpired"));

                    map.put("userList", userList);
                    map.put("roleList", roleList);
                    map.put("isConfiged", "true");
                }
            }
            response.setCode(0);
            response.setData(map);

            // Reached only on success, so failed requests produce no operation log entry.
            addOpLog(exchange, requestType, userRequest);
        } catch (Exception e) {
            // Every failure, including a denied permission, is logged and returned as code -1 with
            // the exception message.
            log.error("query user error: ", e);
            response.setCode(-1);
            response.setMsg("user exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 是否为调试模式下的初始用户
     */
    private boolean checkDebugModeEdit(String userName) {
        // True only when the name equals the monitor.user property and monitor.dev.model is
        // "debug".
        String initUser = System.getProperty("monitor.user");
        String mode = System.getProperty("monitor.dev.model");
        if (initUser.equals(userName) && "debug".equals(mode)) {
            return true;
        }
        return false;
    }

    /**
     * 密码更改次数是否达到最大次数
     * @param userName 用户名
     */
    private boolean isDisableChangePassword(String userName) {
        // Counts change attempts per user under the cache key "monitor-change-password-" plus the
        // name. With the default limit of 8: the first call stores "1", and the calls that read 1
        // to 6 increment the count. The call that reads 7 stores "8" and sets an expiry of
        // 24*60*60. The next call reads 8 and returns true until the entry expires, so the ninth
        // attempt is the first one blocked.
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-change-password-" + userName;
        String oldTimes = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldTimes)) {
            cache.put(key, userName, "1");
            return false;
        } else {
            int config = Integer.getInteger("monitor.login.errorTimes", 8);
            int parseInt = Integer.parseInt(oldTimes);
            if (parseInt >= config) {
                return true;
            } else if (parseInt == config -1) {
                int effectiveTimes = 24 *60 * 60;
                cache.put(key, userName, String.valueOf(config));
                cache.expireAfter(key, effectiveTimes);
                return false;
            } else {
                cache.put(key, userName, String.valueOf(parseInt + 1));
                return false;
            }
        }
    }

    /**
     * 密码校验：是否为用户当前的密码（首次登录的初始用户为配置文件的初始密码）
     * @param userInfo 用户登录信息
     * @param userName 用户名
     * @param password 待校验的密码
     */
    private boolean checkPassword(Map<String, String> userInfo, String userName, String password) {
        // For the initial user on a first-login session, the password is compared with the decoded
        // monitor.password property. Every other case is checked through EyeAuther.checkUser
        // against the stored account.
        String initUser = System.getProperty("monitor.user");
        String mp = System.getProperty("monitor.password");
        if ("true".equals(userInfo.get("isFirstLogin")) && userName.equals(initUser)) {
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        } else {
            return EyeAuther.checkUser(userName, password);
        }
    }

    /**
     * Request types "0", "1", "2", "3" and "6" map to add, open, edit, delete and password-edit
     * entries. The edit entry also records the role, the description and the password expiry date.
     */
    private void addOpLog(HttpExchange exchange, String requestType, UserRequest userRequest) {
        if ("0".equals(requestType)) {
            opLogger.opLog(exchange, OpType.ADD, "用户配置", "新增" + userRequest.getUserName() + "用户");
        }
        if ("1".equals(requestType)) {
            opLogger.opLog(exchange, OpType.OPEN, "用户配置", "查看用户配置");
        }
        if ("2".equals(requestType)) {
            opLogger.opLog(exchange, OpType.EDIT, "用户配置", "修改" + userRequest.getUserName() + "用户配置: " + "角色=" + userRequest.getUserRole() + " 描述=" + userRequest.getUserDescription() + " 密码到期时间=" + userRequest.getExpireDate());
        }
        if ("3".equals(requestType)) {
            opLogger.opLog(exchange, OpType.DELETE, "用户配置", "删除" + userRequest.getUserName() + "用户");
        }
        if ("6".equals(requestType)) {
            opLogger.opLog(exchange, OpType.EDIT, "用户配置", "修改" + userRequest.getUserName() +"用户密码");
        }
    }

}
