/*
 * Hands kdtx work to the first Client that ServiceLoader finds, looked up once when the class
 * initialises. Both static methods throw a KDException naming the route or the queues when no
 * client was found.
 */
package kd.bos.mq.support;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 把事务消息登记为分布式事务(kdtx)的分支, 经由 kdtx 客户端(Client 的实现, 以 java.util.ServiceLoader 注册);
 * 没有客户端时登记失败并报告之。
 */
public class KdtxSupport {

	/**
	 * kdtx 客户端: 开启最终一致事务, 登记消息分支
	 */
	public interface Client {

		Object createSimpleEc(String routKey);

		void register(Object ec, Message message, List<String> biz);
	}

	/**
	 * Fixed at class initialisation, so a Client that only appears later is never seen; with
	 * several registered, only the first in ServiceLoader order is used.
	 */
	private static final Client client = load();

	private KdtxSupport() {
	}

	private static Client load() {
		Iterator<Client> it = ServiceLoader.load(Client.class).iterator();
		return it.hasNext() ? it.next() : null;
	}

	public static Object createSimpleEc(String routKey) {
		if (client == null) {
			throw new KDException(BosErrorCode.mqException, "kdtx client is not available, route " + routKey);
		}
		return client.createSimpleEc(routKey);
	}

	/**
	 * ec is passed to the client as given, so pass the object that createSimpleEc returned.
	 */
	public static void register(Object ec, Message message, List<String> biz) {
		if (client == null) {
			throw new KDException(BosErrorCode.mqException, "kdtx client is not available, queues " + biz);
		}
		client.register(ec, message, biz);
	}
}
