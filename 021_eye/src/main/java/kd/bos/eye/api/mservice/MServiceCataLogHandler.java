/*
 * Returns the service catalogue package tree as JSON: the cluster-wide one by default, or this
 * node's own when local is true.
 */
package kd.bos.eye.api.mservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.catalog.view.SeviceCatalogManager;
import kd.bos.util.JSONUtils;

/**
 * The package tree of the cluster's service catalogue (ZooKeeper), or of this node's with local=true.
 */
public class MServiceCataLogHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // Boolean.parseBoolean reads a missing value, or any value other than true, as false,
            // so the cluster catalogue is the default.
            boolean local = Boolean.parseBoolean(getParams(exchange, false).get("local"));
            response.setData(local ? SeviceCatalogManager.getLocalAllCatalog() : SeviceCatalogManager.getAllCatalog());
            response.setCode(0);
        } catch (RuntimeException e) {
            response.setCode(-1);
            response.setMsg(String.valueOf(e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
