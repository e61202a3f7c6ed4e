/*
 * Static helpers with no state. Credentials are read from system properties on every call, and a
 * request's type is mapped to a new executor for each request.
 */
package kd.bos.eye.api.healthcheck.spi;

import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.service.ServiceHealthCheckExecutor;

/**
 * The health-check settings: the login of callers, the console's configured user (monitor.user and
 * monitor.password, the latter possibly an Encrypters value), and the checks by request type
 * ("service", the default).
 */
public class HealthCheckConfig {

    public static final String TYPE_SERVICE = "service";

    private HealthCheckConfig() {
    }

    /**
     * True when both settings are there and the plain user name and password match them.
     */
    public static boolean checkAuth(String userName, String password) {
        String user = System.getProperty("monitor.user");
        String pwd = System.getProperty("monitor.password");
        // When either setting is missing, every login is refused. The stored password is decoded
        // before the equals, matching the caller's password, which the handler has also decoded.
        return user != null && pwd != null && user.equals(userName) && Encrypters.decode(pwd).equals(password);
    }

    /**
     * The check of the request's type, given the whole request; null for an unknown type.
     */
    public static HealthCheck getHealthCheck(JSONObject request) {
        String type = request.getString("type");
        // A missing type defaults to the service check. The executor gets the whole request so
        // that it can read params.
        if (type == null || TYPE_SERVICE.equals(type)) {
            return new ServiceHealthCheckExecutor(request);
        }
        return null;
    }
}
