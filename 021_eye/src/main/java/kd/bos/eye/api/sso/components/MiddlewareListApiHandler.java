/*
 * Lists the middleware components that the remote eye service reports for the current session and
 * adds a live status to each one. handle0 gets the token from the exchange, calls
 * CosmiceyeAuth.middlewareList, and on errcode 0 passes the reply to MiddlewaresList to build the
 * items. A non-zero errcode is returned with null data, a null reply gives code 1 with the shared
 * authorisation-error text, and any exception gives code -1. The JSON is written on every path.
 */
package kd.bos.eye.api.sso.components;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.sso.components.impl.ComponentStatusCheckerBySocket;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

public class MiddlewareListApiHandler extends AbstractHttpHandler {

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        try {
            String cookieToken = EyeAuther.getToken(exchange);
            // Validity of the token is judged remotely. A rejected token comes back as a non-zero
            // errcode and is forwarded as is.
            CosmiceyeResponse rs = CosmiceyeAuth.get().middlewareList(cookieToken);
            if (rs != null) {
                //验证成功时（返回0），返回middlewarelist
                if (rs.getErrcode() == 0) {
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    // The remote description becomes msg even on success, and the reshaped list
                    // becomes data.
                    response.setData(MiddlewaresList(rs.getData()));
                } else {
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    response.setData(null);
                }
            } else {
                response.setCode(1);
                response.setMsg(BosRes.get("bos-eye", "SsoLoginHandler_3", "第三方鉴权请求异常"));
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("MiddlewareList exception, message: " + e.getMessage());
        }
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    //将从微星接口获取到的json数据转化为middlewarelist的list
    private Map<String, List> MiddlewaresList(Map<String, List> middlewares) {
        // The input is read from the middlewares key as a list of maps with type, name, host_type,
        // ip and port. The name value is published under version. If the list is absent, type is
        // null, or port is not an Integer, an exception reaches handle0 and becomes code -1.
        List<Map<String, Object>> middlewareItems = new ArrayList<Map<String, Object>>();

        if (null != middlewares) {
            List<Map> middlewaresdatas = middlewares.get("middlewares");
            for (Map middlewaresdata : middlewaresdatas) {
                Map<String, Object> map = new HashMap<String, Object>(8);
                map.put("type", middlewaresdata.get("type"));
                map.put("version", middlewaresdata.get("name"));
                map.put("host_type", middlewaresdata.get("host_type"));
                String ip = (String) middlewaresdata.get("ip");
                int port = (Integer) middlewaresdata.get("port");
                map.put("ip", ip);
                map.put("port", port);
                // 组件状态
                String status = new ComponentStatusCheckerBySocket().check(middlewaresdata.get("type").toString(), ip, port);
                // 状态ok返回空exception
                if (status.equals("ok")) {
                    map.put("status", "ok");
                    map.put("exception", "");
                } else {
                    map.put("status", "exception");
                    map.put("exception", status);
                }
                middlewareItems.add(map);
            }
        } else {
            // A null payload returns null rather than an empty list, so data is null even though
            // code is 0.
            return null;
        }
        // The single key middlewaresList holds every built item, in the order the remote service
        // listed them.
        Map<String, List> middlewaresList = new HashMap<String, List>(1);
        middlewaresList.put("middlewaresList", middlewareItems);

        return middlewaresList;
    }
}
