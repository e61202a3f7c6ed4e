/*
 * The base handler routes every request through handle0 to the subclass's handle1, with no extra
 * work in between. isFromCosmiceye parses the query string so a subclass can pick the external
 * platform's storage.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;

/**
 * Base of the dashboard handlers: they answer in handle1 and keep the dashboards of the external
 * ops platform (cosmiceye) in tables of their own.
 */
public abstract class AbstractDashboardHandler extends AbstractHttpHandler {

    /** Query parameter that names where the request comes from. */
    public static final String SOURCE_PARAM = "source";

    public static final String SOURCE_COSMICEYE = "cosmiceye";

    /**
     * Sealed into a plain hand-off so that subclasses only implement handle1.
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        handle1(exchange);
    }

    protected abstract void handle1(HttpExchange exchange) throws IOException;

    /**
     * True when the request carries source=cosmiceye in its query.
     */
    protected boolean isFromCosmiceye(HttpExchange exchange) {
        // The raw query is used, so a percent-encoded source value is compared undecoded and does
        // not match.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        // Matching ignores case, so "CosmicEye" counts. A missing query map or missing parameter
        // gives false, because equalsIgnoreCase(null) is false.
        return params != null && SOURCE_COSMICEYE.equalsIgnoreCase(params.get(SOURCE_PARAM));
    }
}
