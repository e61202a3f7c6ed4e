/*
 * On start, marks itself started, then uses reflection to register three RPC consumers and one
 * service through ServiceRegister. The two kdtx consumer configs are read from
 * MServiceRegisterConfig. A missing class is logged at info level. Any other reflective or linkage
 * failure is logged as an error, and start still returns normally.
 */
package kd.bos.kdtx.sdk.service;

import java.lang.reflect.Method;

import kd.bos.framework.lifecycle.IdleService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分布式事务客户端注册服务: registers the RPC consumers of the coordinator (DtxTxDispatchService)
 * and of the branches (DtxBranchDispatchService) with their kdtx timeouts and retries
 * (027's MServiceRegisterConfig), and the branch entry kd.bos.service.DispatchService that the
 * coordinator calls. By name: 027 and 034 stand above this part. Without them it starts nothing.
 */
public class KdtxClientRegisterService extends IdleService {

	private static final Log log = LogFactory.getLog(KdtxClientRegisterService.class);

	@Override
	public void start() {
		// Runs first, so the service counts as started even when the registration below is skipped
		// or fails.
		super.start();
		try {
			Class<?> config = Class.forName("kd.bos.kdtx.common.config.MServiceRegisterConfig");
			Class<?> register = Class.forName("kd.bos.service.register.ServiceRegister");
			// registerConsumer is called as a static method with a name and a text config, and
			// this one Method object serves all three consumer registrations.
			Method consumer = register.getMethod("registerConsumer", String.class, String.class);
			// Each kdtx consumer config is passed as the toString of the object
			// MServiceRegisterConfig returns.
			consumer.invoke(null, "DtxTxDispatchService.consumer",
					config.getMethod("getTCCTxDispatchServiceConsumerConfig").invoke(null).toString());
			consumer.invoke(null, "DtxBranchDispatchService.consumer",
					config.getMethod("getTCCBranchDispatchServiceConsumerConfig").invoke(null).toString());
			// The service entry is given as newline-separated key=value lines naming the interface
			// and its implementation class.
			register.getMethod("registerService", String.class, String.class).invoke(null, "DispatchService.service",
					"interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl");
			// Unlike the two kdtx consumers, this one names only the interface, with no further
			// config.
			consumer.invoke(null, "DispatchService.consumer", "interface=kd.bos.service.DispatchService");
		} catch (ClassNotFoundException e) {
			log.info("kdtx client not in the class path: " + e.getMessage());
		} catch (ReflectiveOperationException | LinkageError e) {
			log.error("kdtx client register error", e);
		}
	}
}
