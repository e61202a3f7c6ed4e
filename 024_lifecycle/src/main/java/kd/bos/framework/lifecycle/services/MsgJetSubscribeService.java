package kd.bos.framework.lifecycle.services;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 消息通道订阅服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class MsgJetSubscribeService extends IdleService {
}
