/*
 * Parses the time range and asks the shared invoke-report Storage for the topology rows between
 * the two dates. They are returned in an ApiResponse with code 0, or with code -1 and a message
 * when a date is missing or malformed.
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

/**
 * Returns the service topology (which app calls which) from the invoke-report storage, chosen by
 * apm.gov.invoke.report.storage.type (default elasticsearch). Parameters: start (required), end
 * (default now), both yyyy-MM-dd HH:mm:ss, and nodeType.
 */
public class TopologyHandler extends AbstractHttpHandler {

    /**
     * Both values are resolved once, when the class loads, so later changes to the system property
     * are not seen by this class.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));

    private static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Created per request because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = getParams(exchange, true);
            String start = params.get("start");
            String end = params.get("end");
            if (start == null) {
                // A missing start is thrown as a ParseException so that it gets the same -1 answer
                // as a bad date. Other exceptions from storage are not caught here.
                throw new ParseException("start is required", 0);
            }
            List<Map<String, Object>> list = storage.queryTopology(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), params.get("nodeType"));
            response.setCode(0);
            response.setData(list);
        } catch (ParseException e) {
            response.setCode(-1);
            response.setMsg("query topology error,error message:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
