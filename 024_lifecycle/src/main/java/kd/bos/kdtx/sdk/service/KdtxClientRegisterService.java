package kd.bos.kdtx.sdk.service;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 分布式事务客户端注册服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class KdtxClientRegisterService extends IdleService {
}
