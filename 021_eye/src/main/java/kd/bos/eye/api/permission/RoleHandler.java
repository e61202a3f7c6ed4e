/*
 * Serves role management for the monitoring UI and answers every request with a JSON ApiResponse
 * whose data map carries the results. When no database is configured it returns isConfiged "false"
 * without reading the body. Otherwise it parses a RoleRequest and checks the caller's permission
 * on resource "role" for the request type. It then dispatches on requestType: a duplicate-name
 * check, type "5" returning one role's checked resources, or add/view/edit/delete followed by the
 * full role list. When the system property monitor.db.mcconf.switch is true, database-config
 * permission entries are hidden from the results, and each successful request is passed to
 * addOpLog.
 */
package kd.bos.eye.api.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.RoleRequest;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.RequestTypeEnum;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.JSONUtils;

/**
 * 系统角色增删改查
 */
public class RoleHandler extends AbstractHttpHandler {
    /**
     * Static logger shared by all requests; addOpLog writes to it.
     */
    private final static OpLogger opLogger = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        RoleDao roleDao = new RoleDao();
        // Gathers the keys sent back as response data; which keys appear depends on the branch
        // taken.
        Map<String, Object> map = new HashMap<>(4);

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
            RoleRequest roleRequest = ExchangeVueUtils.parseJsonFromPost(exchange, RoleRequest.class);
            if (roleRequest == null) {
                return;
            }
            String requestType = roleRequest.getRequestType();
            // A denied check throws, and the catch below turns it into code -1 with "role
            // exception, message: No permission!".
            if (!EyeAuther.checkPermission(exchange, "role", requestType)) {
                throw new KDException("No permission!");
            }

            // 是否从平台配置监控数据库标志变量 true:是
            Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));
            if (RequestTypeEnum.ROLE_LIST_IS_DUPLICATE.getRequestType().equals(requestType)) {
                map.put("isDuplicateRole", roleDao.isDuplicateRole(roleRequest));
            } else if ("5".equals(requestType)) {
                Role role = roleDao.getRoleById(roleRequest.getId());
                JSONArray array = JSONArray.parseArray(role.getRoleResource());
                // 去除的"平台配置监控数据库"权限
                if (isConfFromMc) {
                    // removeAll drops every element equal to one of these three resource ids, so
                    // they are never shown as checked.
                    JSONArray hiddenArray = JSONArray.parseArray("[\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]");
                    array.removeAll(hiddenArray);
                }
                map.put("defaultChecked", array);
            } else {
                // Only the view type fills permissionJSON; for add, edit and delete,
                // permissionData is sent as null.
                JSONArray permissionJSON = null;
                if (RequestTypeEnum.ROLE_LIST_ADD.getRequestType().equals(requestType)) {
                    // Each type is tested in its own if, and mutations run before the role list is
                    // read below, so the returned list already reflects them.
                    roleDao.addRole(roleRequest);
                }
                if (RequestTypeEnum.ROLE_LIST_VIEW.getRequestType().equals(requestType)) {
                    permissionJSON = RoleDao.getPermissionConfigJSON();
                }
                if (RequestTypeEnum.ROLE_LIST_EDIT.getRequestType().equals(requestType)) {
                    roleDao.editRole(roleRequest);
                }
                if (RequestTypeEnum.ROLE_LIST_DELETE.getRequestType().equals(requestType)) {
                    boolean isDeleted = roleDao.deleteRole(roleRequest);
                    map.put("isDeleted", isDeleted);
                }

                // Filtering runs only on the view result, because that is the only path where
                // permissionJSON is not null.
                if (isConfFromMc && permissionJSON != null) {
                    filerDbConfig(permissionJSON);
                }

                // The full list is re-read on every add/view/edit/delete request.
                List<Role> roleList = roleDao.getRoleList();
                map.put("roleList", roleList);
                map.put("permissionData", permissionJSON);
                map.put("isConfiged", "true");
            }
            response.setCode(0);
            response.setData(map);

            // Reached only when no exception was thrown, so failed requests are never written to
            // the operation log.
            addOpLog(exchange, requestType, roleRequest);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("role exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Changes the permission tree in place: it finds the first top-level node with id "config",
     * removes its first child with id "config-dbConfig", then stops. For example, children
     * [config-dbConfig, x] become [x]. If no such child exists, the method returns at the first
     * "config" node without changing anything.
     */
    private void filerDbConfig(JSONArray permissionJSON) {
        Iterator iterator = permissionJSON.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            if ("config".equals(jsonObject.getString("id"))) {
                JSONArray child = jsonObject.getJSONArray("children");
                Iterator childIterator = child.iterator();
                while (childIterator.hasNext()) {
                    JSONObject dbObject = (JSONObject) childIterator.next();
                    if ("config-dbConfig".equals(dbObject.getString("id"))) {
                        childIterator.remove();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Request types "0" to "3" map to add, open, edit and delete entries. Other types, such as the
     * duplicate check and "5", are not logged.
     */
    private void addOpLog(HttpExchange exchange, String requestType, RoleRequest roleRequest) {
        if ("0".equals(requestType)) {
            opLogger.opLog(exchange, OpType.ADD, "角色配置", "新增" + roleRequest.getRoleName() + "角色");
        }
        if ("1".equals(requestType)) {
            opLogger.opLog(exchange, OpType.OPEN, "角色配置", "查看角色配置");
        }
        if ("2".equals(requestType)) {
            opLogger.opLog(exchange, OpType.EDIT, "角色配置", "修改" + roleRequest.getRoleName() + "角色配置");
        }
        if ("3".equals(requestType)) {
            opLogger.opLog(exchange, OpType.DELETE, "角色配置", "删除" + roleRequest.getRoleName() + "角色配置");
        }
    }

}
