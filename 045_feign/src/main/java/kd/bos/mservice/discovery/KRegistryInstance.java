/*
 * Describes one interface this node serves, as a registry lists it. Interface, app id, group and
 * protocol are fixed at construction, while host, port and instance id are read from this node's
 * utilities on every call. Equality and hash use only interface and app id, so entries differing
 * in group or protocol count as equal.
 */
package kd.bos.mservice.discovery;

import java.util.Objects;

import kd.bos.instance.Instance;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.WebPortUtil;

/**
 * One service of this node as a service registry lists it: an interface, for one app id (or
 * none), served on this node's address and web port.
 */
public class KRegistryInstance {

	private final String interfaceName;
	private final String appId;
	private final String group;
	private final String transProtocolType;

	public KRegistryInstance(String interfaceName, String appId, String group, String transProtocolType) {
		this.interfaceName = interfaceName;
		this.appId = appId;
		this.group = group;
		this.transProtocolType = transProtocolType;
	}

	public String getHost() {
		return NetAddressUtils.getLocalIpAddress();
	}

	public int getPort() {
		// The web port comes as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(WebPortUtil.getWebPort());
	}

	public String getInstanceId() {
		return Instance.getInstanceId();
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * The app id, or "" for a service of no app.
	 */
	public String getAppId() {
		return appId == null ? "" : appId;
	}

	public String getGroup() {
		return group;
	}

	public String getAppGroup() {
		// A null app id gives an empty group without calling RegisterAppNameUtils.
		return appId == null ? "" : RegisterAppNameUtils.getGroupName(appId);
	}

	public String getTransProtocolType() {
		return transProtocolType;
	}

	/**
	 * The registry's service name: "<cluster>-<interface>", or "<cluster>-<appId>.<interface>[-<app group>]".
	 */
	public String getRegistryAppName() {
		// A null app id picks the interface-only name; otherwise the app id becomes part of the
		// name.
		return appId == null ? RegisterAppNameUtils.getRegisterInterfaceName(interfaceName)
				: RegisterAppNameUtils.getRegisterAppName(appId, interfaceName);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof KRegistryInstance)) {
			return false;
		}
		KRegistryInstance other = (KRegistryInstance) o;
		// Objects.equals lets two null app ids match, so two entries without an app are equal when
		// their interfaces are.
		return Objects.equals(interfaceName, other.interfaceName) && Objects.equals(appId, other.appId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(interfaceName, appId);
	}
}
