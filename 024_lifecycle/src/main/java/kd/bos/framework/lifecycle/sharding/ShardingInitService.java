package kd.bos.framework.lifecycle.sharding;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 分片初始化服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class ShardingInitService extends IdleService {
}
