/*
 * Proxies requests under "/proxy3/" with the rules of ProxyHandler2.
 */
package kd.bos.monitor.proxy;

/**
 * The AlgoX pages' proxy by path: .../proxy3/&lt;any&gt;/&lt;host:port&gt;/&lt;path&gt;, as ProxyHandler2.
 */
public class IerpProxyHandler extends ProxyHandler2 {

	public IerpProxyHandler() {
		super("/proxy3/");
	}
}
