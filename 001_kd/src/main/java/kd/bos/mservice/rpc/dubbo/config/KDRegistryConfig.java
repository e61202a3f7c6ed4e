/*
 * RegistryConfig that adds router kd_debug_router to its URL parameters, appended to any existing
 * router value, and also stores root and faultTolerant.
 */
package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.support.Parameter;

public class KDRegistryConfig extends RegistryConfig {

    private static final long serialVersionUID = 4356456404279172969L;

    @Parameter(key = "router", append = true)
    public String getRouter() {
        return "kd_debug_router";
    }

    /**
     * Only stored and returned here; nothing in this class reads root or faultTolerant.
     */
    private String root;

    private boolean faultTolerant;

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) { this.root = root; }

    public boolean isFaultTolerant() {
        return faultTolerant;
    }

    public void setFaultTolerant(boolean faultTolerant) {
        this.faultTolerant = faultTolerant;
    }

}
