/*
 * ReferenceConfig whose URL parameters always gain router=kd_debug_router, appended after any
 * router value already present.
 */
package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.support.Parameter;

public class KDReferenceConfig<T> extends ReferenceConfig<T> {

	private static final long serialVersionUID = 4356456404279172969L;

	@Parameter(key = "router",append = true)
	public String getRouter(){
		return "kd_debug_router";
	}

}
