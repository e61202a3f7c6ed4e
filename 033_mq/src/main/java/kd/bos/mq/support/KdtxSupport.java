package kd.bos.mq.support;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 把事务消息登记为分布式事务(kdtx)的分支。kdtx 的客户端 SDK 不在构建中, 所以登记失败并报告之。
 */
public class KdtxSupport {

	private KdtxSupport() {
	}

	public static Object createSimpleEc(String routKey) {
		throw new KDException(BosErrorCode.mqException, "kdtx client is not available, route " + routKey);
	}

	public static void register(Object ec, Message message, List<String> biz) {
		throw new KDException(BosErrorCode.mqException, "kdtx client is not available, queues " + biz);
	}
}
