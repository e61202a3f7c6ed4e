/*
 * Hands the service lifecycle to one starter instance, which it holds between start and stop.
 */
package kd.bos.mservice.service;

import kd.bos.extension.ExtensionFactory;
import kd.bos.framework.lifecycle.IdleService;
import kd.bos.mservice.spi.rpc.MServiceStarter;
import kd.bos.util.SystemProperties;

/**
 * 微服务 RPC 启动服务：启动 mservice.rpc.type(默认 dubbo) 对应的 MServiceStarter 扩展，停止时结束其启动期
 */
public class MServiceStartService extends IdleService {

	private MServiceStarter starter;

	@Override
	public void start() {
		starter = ExtensionFactory.getExtensionFacotry(MServiceStarter.class)
				.getExtension(SystemProperties.getProperty("mservice.rpc.type", "dubbo"));
		// The starter gets the current time as its start time and runs before super.start, so
		// super.start is not reached if the starter throws.
		starter.start(System.currentTimeMillis());
		super.start();
	}

	@Override
	public void stop() {
		// The null check and reset make stop before start, or a second stop, skip endStart.
		if (starter != null) {
			starter.endStart();
			starter = null;
		}
		super.stop();
	}
}
