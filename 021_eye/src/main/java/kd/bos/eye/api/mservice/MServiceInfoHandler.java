/*
 * Returns, as JSON, the services that SeviceCatalogManager lists for the package named by pkg.
 */
package kd.bos.eye.api.mservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.catalog.view.SeviceCatalogManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * The services published under a package (pkg) of the service catalogue.
 */
public class MServiceInfoHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        String pkg = getParams(exchange, true).get("pkg");
        // An absent or empty pkg gets code -1 without querying the catalogue; otherwise the
        // lookup's result becomes the data with code 0.
        if (StringUtils.isEmpty(pkg)) {
            response.setCode(-1);
            response.setMsg("pkg is required");
        } else {
            response.setData(SeviceCatalogManager.getServiceByPackage(pkg));
            response.setCode(0);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
