package kd.bos.mservice.common.rpc.param;

import java.io.Serializable;

/**
 * 通用 RPC 调用参数(CommonRpcService.invoke 的参数)。构建中还没有调用方读写它的成员, 它们随其调用方的部件加入
 */
public class CommonRpcParam implements Serializable {
	private static final long serialVersionUID = 1L;
}
