/*
 * Serves a JSON listing of local cache statistics and can clear one cache first. handle0 reads the
 * query parameters and clears the region/type pair when both are present. It then fetches the
 * caches matching cachekey, sorts them in place through sortData and returns at most 200 entries
 * wrapped as code, data and msg. Because the clear runs before the fetch, the listing shows the
 * state after clearing.
 */
package kd.bos.eye.api.localcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LocalCacheMonitor;
import kd.bos.cache.LocalCacheMonitorInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.util.JSONUtils;

public class LocalCacheInfoApiHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        String clearRegion = params.get("clearRegion");
        String clearType = params.get("clearType");
        // Both parameters are required; supplying only one skips the clear without error.
        if (clearRegion != null && clearType != null) {
            LocalCacheMonitor.clearCache(clearRegion, clearType);
        }
        String cachekey = params.get("cachekey");
        List<LocalCacheMonitorInfo> data = LocalCacheMonitor.getCaches(cachekey);
        // Sorting happens before truncation, so the 200 entries kept are the top of the requested
        // order rather than an arbitrary slice.
        sortData(data, params);
        // Caps the reply at the first 200 entries in the sorted order. subList is a view over the original list, not a copy.
        if (data.size() > 200) {
            data = data.subList(0, 200);
        }
        Map<String, Object> response = new HashMap<>(8);
        response.put("code", 0);
        response.put("data", data);
        response.put("msg", "success");
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);

    }

    /**
     * Picks a comparator from orderField. Only the exact value "descending" reverses the order;
     * any other or missing orderType sorts ascending.
     */
    private void sortData(List<LocalCacheMonitorInfo> data, Map<String, String> params) {
        String orderField = params.get("orderField");
        String orderType = params.get("orderType");
        boolean isDesc = "descending".equals(orderType);
        if ("region".equals(orderField)) {
            data.sort((o1, o2) -> {
                // For the string fields, a null entry or a null field makes the comparator return
                // -1 instead of calling compareTo on null.
                if (o1 == null || o2 == null || o1.getRegion() == null || o2.getRegion() == null) {
                    return -1;
                }
                if (isDesc) {
                    return o2.getRegion().compareTo(o1.getRegion());
                } else {
                    return o1.getRegion().compareTo(o2.getRegion());
                }
            });
        } else if ("type".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null || o1.getType() == null || o2.getType() == null) {
                    return -1;
                }
                if (isDesc) {
                    return o2.getType().compareTo(o1.getType());
                } else {
                    return o1.getType().compareTo(o2.getType());
                }
            });
        } else if ("keysize".equals(orderField)) {
            // Numeric keys use Long.compare and Integer.compare, which avoid the overflow that
            // subtracting two large sizes could cause.
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                if (isDesc) {
                    return Long.compare(o2.getKeysize(), o1.getKeysize());
                } else {
                    return Long.compare(o1.getKeysize(), o2.getKeysize());
                }
            });
        } else if ("counts".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                if (isDesc) {
                    return Integer.compare(o2.getCounts(), o1.getCounts());
                } else {
                    return Integer.compare(o1.getCounts(), o2.getCounts());
                }
            });
        } else {
            // An unrecognised or absent orderField falls through to sorting by valuesize, so
            // orderField=size behaves the same as giving no field.
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                if (isDesc) {
                    return Long.compare(o2.getValuesize(), o1.getValuesize());
                } else {
                    return Long.compare(o1.getValuesize(), o2.getValuesize());
                }
            });
        }
    }
}
