/*
 * Returns the logged-in user's name and permission list as JSON. The permission source is chosen
 * in a fixed order: all permissions in debug mode, a remote call for cosmiceye logins, a fixed
 * config set for first-login or expired sessions, then role or user permissions from EyeAuther.
 * When monitor.db.mcconf.switch is true, the database-config permissions are removed from the
 * result.
 */
package kd.bos.eye.api.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class UserinfoApiHandler
        extends AbstractHttpHandler {
    public static final UserinfoApiHandler instance = new UserinfoApiHandler();
    private static final Log logger = LogFactory.getLog(UserinfoApiHandler.class);

    @Override
    public void handle0(HttpExchange exchange)
            throws IOException {
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        String model = System.getProperty("monitor.dev.model");
        Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));

        ApiResponse response = new ApiResponse();
        Map data = new HashMap();
        // Outside debug mode the session must hold a logintype, because it is dereferenced in the
        // next branch.
        String logintype = ((String) userInfo.get("logintype"));
        data.put("username", userInfo.get("user"));
        String permissionStr = null;
        if ("debug".equals(model)) {
            permissionStr = RoleDao.getAllPermission();
        } else if (logintype.equals(SsoClients.COSMICEYE.getName())) {
            // permissionStr stays null if the remote call returns null or a non-zero errcode, and
            // that null is sent back as userPermission.
            CosmiceyeResponse rs = CosmiceyeAuth.get().getpermissions(token);
            if (rs != null) {
                if (rs.getErrcode() == 0) {
                    permissionStr = (String) rs.getData().get("permissions");
                    logger.info("remote getpermissions, permissions:" + permissionStr);
                } else {
                    logger.error("remote getpermissions error, errorcode = " + rs.getErrcode() + ", description = " + rs.getDescription());
                }
            }
        } else if (("true".equals(userInfo.get("isFirstLogin")))
                || ("true".equals(userInfo.get("isExpired")))) {
            if (isConfFromMc) {
                // A list holding one empty string, so the filter below leaves it unchanged and the
                // user sees no config pages.
                permissionStr = "[\"\"]";
            } else {
                permissionStr = "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
            }

        } else if (userInfo.get("role") == null) {
            // A session without a role falls back to the user's own permissions; otherwise the
            // role decides.
            permissionStr = EyeAuther.getUserPermission((String) userInfo.get("user"));
        } else {
            permissionStr = EyeAuther.getRolePermission((String) userInfo.get("role"));
        }

        // removeAll drops every occurrence of the hidden entries. For example
        // ["config","config-dbConfig","monitor"] becomes ["config","monitor"].
        if ((isConfFromMc) && (StringUtils.isNotEmpty(permissionStr))) {
            JSONArray array = JSON.parseArray(permissionStr);
            JSONArray hiddenArray = JSON.parseArray("[\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]");
            if (array != null) {
                array.removeAll(hiddenArray);
                permissionStr = array.toJSONString();
            }
        }

        data.put("userPermission", permissionStr);
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);

        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }
}
