/*
 * Lists the child names of the cluster's service catalog node in ZooKeeper, sorted, as a JSON
 * array. The configUrl system property chooses the ZooKeeper client and its root path.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

/**
 * The services the cluster's nodes have published in ZooKeeper
 * (&lt;root&gt;&lt;cluster&gt;/runtime/servicecatalog), sorted (JSON).
 */
public class ServiceCatalogHandler extends AbstractHttpHandler {

	/**
	 * context is not used.
	 */
	public ServiceCatalogHandler(String context) {
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String url = System.getProperty("configUrl");
		List<String> services;
		try {
			// Root path and cluster name are joined directly, with no separator added here.
			services = ZKFactory.getZKClient(url).getChildren()
					.forPath(ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/runtime/servicecatalog");
		} catch (Exception e) {
			// Any ZooKeeper failure reaches the caller as IOException.
			throw new IOException(e);
		}
		Collections.sort(services);
		writeJson(JSONUtils.toString(services), exchange);
	}
}
