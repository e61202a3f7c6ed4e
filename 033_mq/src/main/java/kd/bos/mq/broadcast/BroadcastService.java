/*
 * Encodes a call as Object[] {className, methodName, args} with Java serialization and passes the
 * bytes to the Broadcast extension of the current type. MessageReceive reads the same array back
 * on each node. registerBroadcastConsumer must run on a node before that node can receive.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.support.QueueManager;

/**
 * 广播一次静态方法调用: 每个节点(含本节点)收到后调用 className.methodName(args)。参数须可序列化。
 * 广播走区段 broadcast 的 MQ 类型(未单独配置 mq.server.broadcast 时即 mq.server 的类型), 轻量部署时走 fakemq。
 */
public class BroadcastService {

	public static final String REGION = "broadcast";

	private BroadcastService() {
	}

	public static void registerBroadcastConsumer() {
		getBroadcast().registerBroadcastConsumer();
	}

	public static void broadcastMessage(String className, String methodName, Object... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A serialization failure, such as a non-serializable argument, raises KDException with
		// mqException before anything is sent.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Object[] { className, methodName, args });
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.mqException, "can't serialize broadcast " + className + "." + methodName);
		}
		getBroadcast().broadcastMessage(bytes.toByteArray());
	}

	private static Broadcast getBroadcast() {
		// The type is resolved on every call, so the extension lookup is repeated for each
		// broadcast.
		String type = Instance.isLightWeightDeploy() ? "fakemq" : QueueManager.getMQType(REGION);
		return ExtensionFactory.getExtensionFacotry(Broadcast.class).getExtension(type);
	}
}
