package kd.bos.framework.lifecycle;

/**
 * 预热服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class PreHeatService extends IdleService {
}
