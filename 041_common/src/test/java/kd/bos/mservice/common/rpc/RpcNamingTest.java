/*
 * Tests error message building, the service names used for registration and lookup under a gray
 * upgrade, and the transfer size limit. All of them run against the system properties set once at
 * class load. clearAll runs after each test, and the second test expects the lookup that applies
 * when no feign parameter is set.
 */
package kd.bos.mservice.common.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.common.exception.RpcErrorCode;
import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.limit.KServiceLimitUtil;

class RpcNamingTest {

	static {
		// a node of no group during a gray upgrade: app fi is served by group g1, other apps by no group
		System.setProperty("clusterName", "my_cluster");
		System.setProperty("appName", "node");
		System.setProperty("appSplit", "true");
		System.setProperty("isGrayUpgrade", "true");
		System.setProperty("mainAppGroup", "fi=g1");
		// Expected below as the limit size. The assertions require exactly 1000 not to be over it,
		// while the measured size of a 1000-byte array is over it.
		System.setProperty("mservice.transfer.size", "1000");
	}

	@AfterEach
	void clear() {
		RegisterAppNameUtils.clearAll();
	}

	@Test
	void errorsNamesAndLimits() throws Exception {
		RpcErrorInfo info = new RpcErrorInfo();
		info.setErrorCode(RpcErrorCode.providerTimeOut.getCode());
		info.setApiName("fi.Voucher.save");
		info.setAppIdName("fi");
		info.setRemoteIp("127.0.0.1:8080");
		info.setTimeout("30s");
		assertEquals("服务fi.Voucher.save在应用fi（远程地址127.0.0.1:8080）上执行超时，超时时间：30s。日志ID："
				+ info.getLogId(), RpcErrorCode.getMsgByCode(info));
		// A code with no message template gives null rather than a default text.
		info.setErrorCode(3);
		assertNull(RpcErrorCode.getMsgByCode(info));

		// the "gray" AppGroupStrategy: the app's main group, no suffix for defaultGroup
		assertEquals("mycluster-fi.kd.A-g1", RegisterAppNameUtils.getRegisterAppName("fi", "kd.A"));
		FeignRequsetParam p = new FeignRequsetParam();
		p.setInterfaceName("kd.bos.service.InvokeService");
		RegisterAppNameUtils.setRequestFeignParam(p);
		assertEquals("mycluster-fi.kd.bos.service.InvokeService-g1", RegisterAppNameUtils.getLookupAppName("fi"));
		// gl has no entry in mainAppGroup, so it falls to defaultGroup, and its lookup name
		// carries no group suffix.
		assertEquals("defaultGroup", RegisterAppNameUtils.getGroupName("gl"));
		assertEquals("mycluster-gl.kd.bos.service.InvokeService", RegisterAppNameUtils.getLookupAppName("gl"));

		assertEquals(1000, KServiceLimitUtil.getLimitSize());
		assertFalse(KServiceLimitUtil.overLimit(1000));
		assertTrue(KServiceLimitUtil.overLimit(KServiceLimitUtil.getObjectSize(new byte[1000])));
	}

	@Test
	void dispatchRequestWithoutFeignParamLooksUpTheDispatchService() {
		// With no feign parameter set, the lookup is expected to use the DispatchService
		// interface.
		assertEquals("mycluster-gl.kd.bos.service.DispatchService", RegisterAppNameUtils.getLookupAppName("gl"));
	}
}
