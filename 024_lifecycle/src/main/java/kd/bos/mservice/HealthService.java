package kd.bos.mservice;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 微服务健康服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class HealthService extends IdleService {
}
