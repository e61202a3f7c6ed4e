/*
 * Service export config for any interface type that adds router kd_debug_router to its URL
 * parameters. It also carries the appIds, the default-appId flag and the app group it is exported
 * under.
 */
package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.support.Parameter;

public class KDServiceBean extends ServiceConfig<Object> {

	private static final long serialVersionUID = -2231650219691958558L;

	/**
	 * Set by both config parsers, from the appIds property or from Instance.getAppIds().
	 */
	private String[] appIds;

	private boolean hasDefaultAppId;

	private String appgroup = "defaultGroup";

	public String[] getAppIds() {
		return appIds;
	}

	public void setAppIds(String[] appIds) {
		this.appIds = appIds;
	}

	public void setHasDefaultAppId(boolean hasDefaultAppId) {
		this.hasDefaultAppId = hasDefaultAppId;
	}

	public boolean isHasDefaultAppId() {
		return hasDefaultAppId;
	}

	@Parameter(key = "router", append = true)
	public String getRouter() {
		return "kd_debug_router";
	}

	public String getAppgroup() {
		return appgroup;
	}

	public void setAppgroup(String appgroup) {
		this.appgroup = appgroup;
	}
}
