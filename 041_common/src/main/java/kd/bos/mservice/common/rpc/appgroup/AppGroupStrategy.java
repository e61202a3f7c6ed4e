/*
 * Contract for the "gray" extension: it maps an appId to a registration group and a lookup group.
 */
package kd.bos.mservice.common.rpc.appgroup;

public abstract interface AppGroupStrategy {
	public abstract String getRegisterAppName(String paramString);

	public abstract String getAppGroup(String paramString);
}
