package kd.bos.mservice.service;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 微服务 RPC 启动服务。构建中尚无 MServiceStarter 的实现，启动时不做任何事，只记状态
 */
public class MServiceStartService extends IdleService {
}
