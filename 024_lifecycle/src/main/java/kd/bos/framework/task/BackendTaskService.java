package kd.bos.framework.task;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 后台任务服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class BackendTaskService extends IdleService {
}
