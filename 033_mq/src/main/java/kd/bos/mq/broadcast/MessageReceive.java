/*
 * Reverses BroadcastService's encoding: it reads the Object[] back, finds a public static method
 * that fits by name and arguments, and calls it. Any failure is logged and swallowed, so one bad
 * message does not stop the receiver. This covers bad bytes, an unknown class, no matching method,
 * or an exception from the method.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 接收 {@link BroadcastService} 广播的调用, 在本节点调用其公共静态方法; 失败只记日志
 */
public class MessageReceive {

	private static final Log log = LogFactory.getLog(MessageReceive.class);

	private static final MessageReceive instance = new MessageReceive();

	public static MessageReceive instance() {
		return instance;
	}

	public void onMessage(byte[] message) {
		// Declared outside the try so the log line can name the target. It stays null when the
		// bytes could not be read.
		String target = null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message))) {
			Object[] call = (Object[]) in.readObject();
			String className = (String) call[0];
			String methodName = (String) call[1];
			// A null args slot becomes an empty array, so only methods without parameters can
			// match.
			Object[] args = call[2] == null ? new Object[0] : (Object[]) call[2];
			target = className + "." + methodName;
			// invoke with a null target works because findMethod only returns static methods.
			findMethod(Class.forName(className), methodName, args).invoke(null, args);
		} catch (Exception e) {
			log.error("broadcast message " + target + " error: " + e.getMessage(), e);
		}
	}

	private static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
		// getMethods lists public methods, inherited ones included. When several overloads fit,
		// the first one listed wins.
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + name);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any parameter. A primitive parameter accepts any non-null value
			// here, which leaves the unboxing check to invoke.
			if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive()) {
				return false;
			}
		}
		return true;
	}
}
