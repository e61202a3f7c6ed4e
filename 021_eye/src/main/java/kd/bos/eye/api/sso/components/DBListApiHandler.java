/*
 * Returns the database components that the remote eye service lists for the caller's session.
 * handle0 reads the session token, asks CosmiceyeAuth for the list, and on errcode 0 reshapes the
 * reply with DBList, which probes each entry's host and port to report a status. A remote error is
 * passed through with null data, a null reply becomes code 1, and exceptions become code -1. The
 * result is always written as JSON.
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

public class DBListApiHandler extends AbstractHttpHandler {

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        try {
            String cookieToken = EyeAuther.getToken(exchange);
            // The remote service decides whether the token is valid. This handler only forwards
            // the token it reads from the exchange.
            CosmiceyeResponse rs = CosmiceyeAuth.get().dbList(cookieToken);
            if (rs != null) {
                //验证成功时（返回0），返回dblist
                if (rs.getErrcode() == 0) {
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    // On success the remote description is also copied into msg, next to the
                    // reshaped data.
                    response.setData(DBList(rs.getData()));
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
            response.setMsg("DBList exception, message: " + e.getMessage());
        }
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    //将从微星接口获取到的json数据转化为dblist的list
    private Map<String, List> DBList(Map<String, List> dbs) {
        // Each entry is expected to be a map with type, name, host_type, ip and port, and name is
        // exposed as version. A missing dbs list, a null type, or a port that is not an Integer
        // throws, and handle0 reports that as code -1.
        List<Map<String, Object>> dbItems = new ArrayList<Map<String, Object>>();

        if (null != dbs) {
            List<Map> dbsdatas = dbs.get("dbs");
            for (Map dbsdata : dbsdatas) {
                Map<String, Object> map = new HashMap<String, Object>(8);
                map.put("type", dbsdata.get("type"));
                map.put("version", dbsdata.get("name"));
                map.put("host_type", dbsdata.get("host_type"));
                String ip = (String) dbsdata.get("ip");
                int port = (Integer) dbsdata.get("port");
                map.put("ip", ip);
                map.put("port", port);
                // 组件状态
                String status = new ComponentStatusCheckerBySocket().check(dbsdata.get("type").toString(), ip, port);
                // 状态ok返回空exception
                if (status.equals("ok")) {
                    map.put("status", "ok");
                    map.put("exception", "");
                } else {
                    map.put("status", "exception");
                    map.put("exception", status);
                }
                dbItems.add(map);
            }
        } else {
            // With no data from the remote service, the response carries null data while code
            // stays 0.
            return null;
        }

        // The items are wrapped under the single key dbList, which is the shape the caller reads.
        Map<String, List> dbList = new HashMap<String, List>(1);
        dbList.put("dbList", dbItems);

        return dbList;
    }
}
