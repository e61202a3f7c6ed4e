/*
 * Lookup contract that maps instance IPs to instance ids and app names, and app names to service
 * info.
 */
package kd.bos.mservice;

import java.util.List;

import kd.bos.mservice.monitor.ServiceInfo;

public interface MserviceInfo {
	String getInstanceIdByIp(String ip);
	String getAppNameByIp(String ip);
	ServiceInfo getServiceInfoByAppName(String appName);
	List<ServiceInfo> getServiceList();
}
