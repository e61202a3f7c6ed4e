/*
 * start must run before any registration in a test class because it sets the system properties the
 * node reads: one in-JVM ZooKeeper under /kd serves as both config and registry, with cluster c1
 * and app app1. caller then creates the current request context with a fixed tenant, account and
 * trace.
 */
package kd.bos.mservice.rpc.dubbo;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.curator.test.TestingServer;

import kd.bos.context.RequestContext;

/**
 * ZooKeeper in this JVM as the registry, and the settings of a node whose Dubbo endpoints (dubbo
 * and http) listen on free ports of this machine (Dubbo takes the machine's address, never 127.*;
 * each test class runs in a JVM of its own).
 */
final class DubboTestEnv {

	static TestingServer zk;

	private DubboTestEnv() {
	}

	static void start() throws Exception {
		zk = new TestingServer(true);
		System.setProperty("configUrl", "127.0.0.1:" + zk.getPort() + "/kd");
		System.setProperty("dubbo.registry.address", "127.0.0.1:" + zk.getPort() + "/kd");
		System.setProperty("clusterName", "c1");
		System.setProperty("appName", "app1");
		System.setProperty("sysServiceLayer", "microkernel");
		System.setProperty("dubbo.protocol.port", String.valueOf(freePort()));
		System.setProperty("http.protocol.port", String.valueOf(freePort()));
		System.setProperty("dubbo.consumer.timeout", "10000");
		System.setProperty("dubbo.provider.timeout", "10000");
		// calls go over the network, not to the local instance
		System.setProperty("dubbo.service.lookup.local", "false");
	}

	static int freePort() throws IOException {
		// The port is free when it is read and is released again when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static RequestContext caller() {
		RequestContext rc = RequestContext.create();
		rc.setTenantId("t1");
		rc.setAccountId("acc1");
		// A fixed trace id lets HttpProtocolTest compare the trace the provider sees against it.
		rc.setTraceId("0000000000000abc");
		return rc;
	}
}
