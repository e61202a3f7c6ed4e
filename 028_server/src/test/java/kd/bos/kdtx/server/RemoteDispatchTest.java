/*
 * Runs one TCC transaction where every coordinator and branch call crosses Dubbo on this machine
 * instead of staying in process. The setup picks a free port, uses the embedded ZooKeeper from
 * KdtxTestEnv as registry, turns off local lookup and MQ mode, and starts both registration
 * services before any test. The test then begins a transaction, registers and prepares one branch,
 * commits, and checks that the try and the confirm both reached the test service in that order.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.server.service.TCRegisterService;
import kd.kdtxtest.app.servicehelper.ServiceFactory;

/**
 * Over RPC: the coordinator (DtxTxDispatchService) and the branch entry (DispatchService)
 * registered by TCRegisterService and KdtxClientRegisterService, looked up through ServiceLookup
 * and called over Dubbo on this machine.
 */
class RemoteDispatchTest {

	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
		// The socket is opened only to learn a free port and is closed before Dubbo binds to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("dubbo.protocol.port", String.valueOf(socket.getLocalPort()));
		}
		System.setProperty("dubbo.registry.address", System.getProperty("configUrl"));
		// Disabling local lookup makes the calls go through the registry and the network even
		// though provider and consumer share the process.
		System.setProperty("dubbo.service.lookup.local", "false");
		System.setProperty("dubbo.consumer.timeout", "20000");
		System.setProperty("dubbo.provider.timeout", "20000");
		System.setProperty("bos.checkThreadContext", "false");
		// MQ mode is off so branch calls go through RPC rather than the in-process dispatch.
		System.setProperty("kdtx.ec.mqmode", "false");
		new KdtxClientRegisterService().start();
		new TCRegisterService().start();
	}

	@Test
	void beginRegisterAndCommitOverRpc() throws Exception {
		KdtxTestEnv.context();
		DtxContext.setTxCode("kdtx_rpc_scene");
		DtxContext.setTxType(String.valueOf(DtxType.TCC.getCode()));
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		String xid = KdtxRequestContext.get().getXid();
		assertNotNull(xid);
		ServiceFactory.CALLS.clear();

		DtxParas paras = new DtxParas();
		paras.setCloudId("kdtxtest");
		paras.setAppId("app");
		paras.setResource("stock");
		paras.setParamType(String.class.getName());
		paras.setParam("\"fig\"");
		KdtxRequestContext.get().setBranchId(xid + "-0");
		InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(paras);
		InvokerFactory.getTCCInvoker(InvokeType.PREPARE).doInvoke(paras);
		KdtxRequestContext.get().setBranchId(null);
		InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(new DtxParas());

		// The try comes from PREPARE and the confirm from the commit, both delivered over RPC.
		assertEquals(List.of("try fig", "confirm fig"), ServiceFactory.CALLS);
		assertEquals(GlobalTxStatus.COMMITTED.getCode(), KdtxTestEnv.txStatus(xid));
	}
}
