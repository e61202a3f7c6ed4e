/*
 * Returns ServiceInfoManger.getInstance(), typed as the MserviceInfo lookup interface.
 */
package kd.bos.mservice;

import kd.bos.mservice.monitor.ServiceInfoManger;

public class ServiceInfoFactory {

	public static MserviceInfo get() {
		return ServiceInfoManger.getInstance();
	}
}
