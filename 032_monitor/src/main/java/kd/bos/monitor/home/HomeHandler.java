/*
 * Serialises ClusterNodeUtils.getSortedNodeInfos to JSON and sends it through writeJson, with
 * status 202; a failing lookup becomes a 500 from the base handler.
 */
package kd.bos.monitor.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.service.ClusterNodeUtils;
import kd.bos.util.JSONUtils;

/**
 * The cluster's nodes, as registered in ZooKeeper, in the order they started (JSON).
 */
public class HomeHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		writeJson(JSONUtils.toString(ClusterNodeUtils.getSortedNodeInfos()), exchange);
	}
}
