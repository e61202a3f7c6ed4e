package kd.bos.flydb.starter;

import kd.bos.framework.lifecycle.IdleService;

/**
 * FlyDB 客户端服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class FlyDBClientService extends IdleService {
}
