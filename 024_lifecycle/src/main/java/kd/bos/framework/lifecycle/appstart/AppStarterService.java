package kd.bos.framework.lifecycle.appstart;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 应用启动服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class AppStarterService extends IdleService {
}
