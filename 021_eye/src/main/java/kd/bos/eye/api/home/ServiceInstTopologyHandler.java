/*
 * Answers an HTTP query for the service-instance topology over a time window, reading start, end
 * and instance from the request and returning the storage query result as JSON.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

public class ServiceInstTopologyHandler extends AbstractHttpHandler {

    /**
     * The storage backend is picked once at class load from a system property, defaulting to
     * elasticsearch, and is shared by all requests.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));

    private static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        // Created per request, since SimpleDateFormat keeps mutable parse state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiResponse<Object> response = new ApiResponse<>();

        try {
            Map<String, String> params = getParams(exchange, false);
            String start = params.get("start");
            String end = params.get("end");
            String instance = params.get("instance");

            // A missing end means the window runs up to now; start has no default.
            List<Map<String, Object>> list = storage.queryServiceInstTopology(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), instance);
            response.setCode(0);
            response.setData(list);
        } catch (ParseException e) {
            response.setCode(-1);
            response.setMsg("query topology error,error message:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }


}
