package kd.bos.ha;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 高可用服务。优雅停止由 ServiceInitListener 的关闭钩子按 ServerManager 的活动请求数完成，
 * 构建中尚无需启动之物，启动时不做任何事，只记状态
 */
public class HAService extends IdleService {
}
