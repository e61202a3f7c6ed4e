/*
 * Authenticates console users and keeps their sessions. Login checks a password against the user
 * store or the monitor.user and monitor.password properties, counts failures per user in the
 * session cache and locks the user at a limit. A successful login creates a session map holding
 * user, role, flags and a CSRF token. Later requests are checked by the token cookie, the CSRF
 * header, and permission keys that checkPermission builds and looks up in a JSON permission array.
 * First-login and expired-password sessions only get the store configuration permissions.
 */
package kd.bos.eye.auth;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 监控控制台的登录校验: 会话令牌、用户密码、登录失败锁定、密码过期与权限
 */
public class EyeAuther {

	private static final Log log = LogFactory.getLog(EyeAuther.class);

	public static final String AUTH_TOKEN = "Auth_Token";
	public static final String CSRF_TOKEN = "monitor-csrf-token";
	private static final String FORBIDDEN_KEY_PRE = "monitor-forbidden-account-";
	/** 登录失败锁定时长: 30 分钟 */
	private static final int FORBIDDEN_SECONDS = 30 * 60;

	/**
	 * 取 Cookie 中的 Auth_Token; 没有时返回 null
	 */
	public static String getToken(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (StringUtils.isEmpty(cookies)) {
			return null;
		}
		String token = null;
		// Splits each cookie at the first "=" only, so a value containing "=" stays whole. If
		// Auth_Token appears more than once, the last non-empty one wins: "a=1; Auth_Token=x;
		// Auth_Token=y" gives "y".
		for (String cookie : cookies.split(";")) {
			String[] kv = cookie.trim().split("=", 2);
			if (kv.length == 2 && AUTH_TOKEN.equals(kv[0]) && !kv[1].isEmpty()) {
				token = kv[1];
			}
		}
		return token;
	}

	/**
	 * 请求带有有效会话时返回 true, 并把会话的过期时间重新计起
	 */
	public static boolean check(HttpExchange exchange) {
		String token = getToken(exchange);
		if (StringUtils.isEmpty(token) || !SessionStore.get().exists(token)) {
			return false;
		}
		// Each checked request pushes the session's expiry back, so a session ends only after
		// inactivity.
		SessionStore.get().expireAfter(token);
		return true;
	}

	/**
	 * 会话中保存的 CSRF 令牌(写入响应头); 没有会话时返回空串
	 */
	public static String getCsrfToken(String token) {
		if (StringUtils.isEmpty(token)) {
			return "";
		}
		Map<String, String> info = SessionStore.get().get(token);
		String csrf = info == null ? null : info.get(CSRF_TOKEN);
		return csrf == null ? "" : csrf;
	}

	/**
	 * 请求头中的 CSRF 令牌与会话中的一致时返回 true
	 */
	public static boolean checkCsrfToken(HttpExchange exchange) {
		String expected = getCsrfToken(getToken(exchange));
		// With no session or no stored token, expected is empty and the check always fails, even
		// if the header is empty too.
		return !expected.isEmpty() && expected.equals(exchange.getRequestHeaders().getFirst(CSRF_TOKEN));
	}

	/**
	 * 校验用户名和明文密码; 失败时累加该用户的失败次数, 达到 monitor.login.errorTimes 次后锁定 30 分钟
	 */
	public static boolean checkUser(String user, String password) {
		boolean pass = false;
		try {
			pass = matchPassword(user, password);
		} catch (Exception e) {
			log.error("check user error: " + user, e);
		}
		// An exception while matching counts as a failure too, but an empty user name is never
		// counted. The lock itself is not consulted here.
		if (!pass && StringUtils.isNotEmpty(user)) {
			addErrorTimes(user);
		}
		return pass;
	}

	private static boolean matchPassword(String user, String password) {
		if (StringUtils.isEmpty(user) || password == null) {
			return false;
		}
		String initUser = System.getProperty("monitor.user");
		// The user store is used when a database is configured and the mode is not debug. A name
		// missing from the store falls back to the initial user, whose password comes from
		// monitor.password.
		User dbUser = useDb() ? new UserDao().getUserByName(user) : null;
		if (dbUser == null) {
			// 未配置存储库(或调试模式)时只有初始用户, 密码为 monitor.password
			String mp = System.getProperty("monitor.password");
			return user.equals(initUser) && mp != null && password.equals(Encrypters.decode(mp));
		}
		String stored = dbUser.getUserPassword();
		if (stored == null) {
			return false;
		}
		// A stored password is either a PBKDF2 hash, verified as such, or a value whose
		// Encrypters.decode result must equal the given password.
		if (PBKDF2Util.isEncryptByPbkdf2(stored)) {
			return PBKDF2Util.verifyDbPassword(password, stored);
		}
		return password.equals(Encrypters.decode(stored));
	}

	private static boolean useDb() {
		return DBHelper.dbIsConfigured() && !"debug".equals(System.getProperty("monitor.dev.model"));
	}

	private static int getErrorTimes(String user) {
		String times = (String) SessionStore.get().getCache().get(FORBIDDEN_KEY_PRE + user, user);
		return StringUtils.isEmpty(times) ? 0 : Integer.parseInt(times);
	}

	private static void addErrorTimes(String user) {
		DistributeSessionableCache cache = SessionStore.get().getCache();
		String key = FORBIDDEN_KEY_PRE + user;
		// Every failure restarts the 30-minute expiry, so the count disappears 30 minutes after
		// the latest failure. With the default limit of 8, the eighth failure in a row locks the
		// user until 30 minutes pass without another failure.
		cache.put(key, user, String.valueOf(getErrorTimes(user) + 1));
		cache.expireAfter(key, FORBIDDEN_SECONDS);
	}

	private static int maxErrorTimes() {
		// Integer.getInteger gives the default of 8 when the property is missing or not a number.
		return Integer.getInteger("monitor.login.errorTimes", 8);
	}

	/**
	 * 失败次数达到上限
	 */
	public static boolean isForbidden(String user) {
		// A user is locked once the count reaches the limit, for example 8 of 8.
		return getErrorTimes(user) >= maxErrorTimes();
	}

	/**
	 * 账户处于锁定期(失败次数达到上限后的 30 分钟内), 此时正确的密码也不能登录
	 */
	public static boolean isLocked(String user) {
		return isForbidden(user);
	}

	/**
	 * 用户的密码到期日(yyyy-MM-dd)已过; 未配置存储库、没有该用户或没有到期日时不过期
	 */
	public static boolean isExpirePassword(String user) {
		if (!useDb()) {
			return false;
		}
		User dbUser = new UserDao().getUserByName(user);
		// A missing or blank date means no expiry; an unparseable date throws
		// DateTimeParseException.
		if (dbUser == null || StringUtils.isEmpty(dbUser.getExpireDate()) || dbUser.getExpireDate().trim().isEmpty()) {
			return false;
		}
		// Because of isBefore, a password still works on its expiry day and counts as expired from
		// the next day.
		return LocalDate.parse(dbUser.getExpireDate().trim()).isBefore(LocalDate.now());
	}

	/**
	 * 登录成功: 清除失败次数, 建立会话并返回令牌
	 */
	public static String newToken(String user, String password) {
		// Does not check the password itself. Clearing the failure count first means a successful
		// login resets the lock window.
		SessionStore.get().getCache().remove(FORBIDDEN_KEY_PRE + user);
		String initUser = System.getProperty("monitor.user");
		Map<String, String> info = new HashMap<>();
		info.put("user", user);
		info.put("logintype", "local");
		User dbUser = useDb() ? new UserDao().getUserByName(user) : null;
		if (dbUser != null) {
			info.put("role", dbUser.getUserRole());
			info.put("isFirstLogin", "false");
		} else {
			// 初始用户在存储库配置之前登录: 首次登录, 只能配置存储库
			info.put("role", "admin");
			// isFirstLogin is true only for the initial user without a store entry, outside debug
			// mode.
			info.put("isFirstLogin", String.valueOf(user.equals(initUser) && !"debug".equals(System.getProperty("monitor.dev.model"))));
		}
		// The initial user's password never counts as expired.
		info.put("isExpired", String.valueOf(!user.equals(initUser) && isExpirePassword(user)));
		return createSession(info);
	}

	/**
	 * 第三方(SSO)登录的会话, 令牌由调用方给出
	 */
	public static void createClientSession(String token, String client) {
		Map<String, String> info = new HashMap<>();
		info.put("user", client);
		info.put("logintype", SsoClients.COSMICEYE.getName());
		info.put("isFirstLogin", "false");
		info.put("isExpired", "false");
		// The caller's token is the session key, and the session has no role or token entry.
		// checkPermission lets this login type through before looking at either.
		info.put(CSRF_TOKEN, StringUtils.randomWord(32));
		SessionStore.get().store(token, info);
	}

	private static String createSession(Map<String, String> info) {
		// The token is 32 hex characters from a random UUID, and a fresh CSRF token is stored in
		// the same session map.
		String token = UUID.randomUUID().toString().replace("-", "");
		info.put("token", token);
		info.put(CSRF_TOKEN, StringUtils.randomWord(32));
		SessionStore.get().store(token, info);
		return token;
	}

	/**
	 * 用户所属角色的权限(JSON 数组文本)
	 */
	public static String getUserPermission(String user) {
		if (!useDb()) {
			// Without a store, only the initial user has permissions, and gets all of them; anyone
			// else gets an empty array.
			return user != null && user.equals(System.getProperty("monitor.user")) ? RoleDao.getAllPermission() : "[]";
		}
		User dbUser = new UserDao().getUserByName(user);
		return dbUser == null ? "[]" : getRolePermission(dbUser.getUserRole());
	}

	/**
	 * 角色的权限(JSON 数组文本); 未配置存储库时 admin 拥有全部权限
	 */
	public static String getRolePermission(String roleName) {
		if (!useDb()) {
			return "admin".equals(roleName) ? RoleDao.getAllPermission() : "[]";
		}
		Role role = new RoleDao().getRoleByName(roleName);
		return role == null || StringUtils.isEmpty(role.getRoleResource()) ? "[]" : role.getRoleResource();
	}

	/**
	 * 会话用户是否可对模块 module 执行 requestType 操作。module 为 "role"、"dbConfig" 或 "user:用户名";
	 * 用户查看、修改自己的信息总是允许。
	 */
	public static boolean checkPermission(HttpExchange exchange, String module, String requestType) {
		Map<String, String> info = SessionStore.get().get(getToken(exchange));
		if (info == null || info.isEmpty()) {
			return false;
		}
		// Debug mode and SSO sessions skip every permission check.
		if ("debug".equals(System.getProperty("monitor.dev.model")) || SsoClients.COSMICEYE.getName().equals(info.get("logintype"))) {
			return true;
		}
		String key;
		if (module.startsWith("user:")) {
			String target = module.substring("user:".length());
			boolean self = target.equals(info.get("user"));
			// Users may always act on their own entry, except to add or delete list entries, which
			// need permission-user like any other user target.
			if (self && !RequestTypeEnum.USER_LIST_ADD.getRequestType().equals(requestType)
					&& !RequestTypeEnum.USER_LIST_DELETE.getRequestType().equals(requestType)) {
				return true;
			}
			key = "permission-user";
		} else if ("dbConfig".equals(module)) {
			key = "config-dbConfig";
		} else {
			key = "permission-" + module;
		}
		// Request types "0", "2" and "3" append -add, -edit and -delete; any other type leaves the
		// bare key. For example, module "role" with "2" needs "permission-role-edit", "dbConfig"
		// with "0" needs "config-dbConfig-add", and "user:<name>" with "1" needs
		// "permission-user".
		if ("0".equals(requestType)) {
			key += "-add";
		} else if ("2".equals(requestType)) {
			key += "-edit";
		} else if ("3".equals(requestType)) {
			key += "-delete";
		}
		return getSessionPermissions(info).contains(key);
	}

	/**
	 * 代理到节点的请求: 有有效会话即可
	 */
	public static boolean checkPermission(HttpExchange exchange, String url) {
		String token = getToken(exchange);
		// Only the existence of the session is checked here, and its expiry is not renewed.
		return StringUtils.isNotEmpty(token) && SessionStore.get().exists(token);
	}

	private static JSONArray getSessionPermissions(Map<String, String> info) {
		String permissions;
		// First-login and expired sessions are limited to the store configuration pages, whatever
		// their role. Otherwise the role's permissions apply, or the user's permissions when the
		// session has no role.
		if ("true".equals(info.get("isFirstLogin")) || "true".equals(info.get("isExpired"))) {
			permissions = "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
		} else if (info.get("role") == null) {
			permissions = getUserPermission(info.get("user"));
		} else {
			permissions = getRolePermission(info.get("role"));
		}
		JSONArray array = JSON.parseArray(permissions);
		return array == null ? new JSONArray() : array;
	}
}
