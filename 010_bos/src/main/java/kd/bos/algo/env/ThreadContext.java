/*
 * Keeps, per thread, a chain of nested contexts that hold environments, string properties and
 * closeable resources. The thread-local holds the root context, and the root's current field
 * points at the innermost child; getCurrent and the static add/remove methods work on that child.
 * newChild adds one level and makes it current. close tears down the child first, then its
 * environments, then its closeables, logging each failure and carrying on, and then makes the
 * parent current again. clear closes the whole chain and drops the thread-local.
 */
package kd.bos.algo.env;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.store.Store;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public class ThreadContext implements Closeable,AutoCloseable {
	private static Logger logger = Logger.getLogger(ThreadContext.class);
	private static ThreadLocal<ThreadContext> tlContext = ThreadLocals.create(()->new ThreadContext());
	private HashMap<String,Environment> envMap = new HashMap<>();
	private ArrayList<Closeable> allCloseable = new ArrayList<>();
	private HashMap<String,String> props = new HashMap<String,String>(); 
	private ThreadContext root;
	private ThreadContext parent;
	private ThreadContext child;
	private ThreadContext current = this;
	
	/**
	 * A context may have only one child at a time. The new child shares the root (this context
	 * itself when it is the root) and becomes the root's current context.
	 */
	ThreadContext newChild() {
		if(child != null)
			throw new AlgoException("can't create multiple child context.");
		ThreadContext context = new ThreadContext();
		context.parent = this;
		if(root != null)
			context.root = root;
		else {
			context.root = this;
		}
		context.root.current = context;
		child = context;
		return context;
	}
	
	public void setProperty(String key,String value) {
		props.put(key, value);
	}

	public String getProperty(String key) {
		return props.get(key);
	}

	public void addEnv(Environment env) {
		envMap.put(env.getConfig().getKey(), env);
	}
	
	private void removeEnv(Environment env) {
		envMap.remove(env.getConfig().getKey());
	}
	
	@Override
	public void close() {
		if(child != null)
			child.close();
		// Works on a copy so that closing an environment can change envMap without breaking the
		// loop.
		ArrayList<Environment> list = new ArrayList<>(envMap.size());
		list.addAll(envMap.values());
		for(Environment env : list) {
			try {
				env.close();
			} catch(Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
		envMap.clear();
		ArrayList<Closeable> toRemove = new ArrayList<Closeable>();
		toRemove.addAll(allCloseable);
		for(Closeable c : toRemove) {
			try {
				c.close();
			} catch(Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
		// Only non-root contexts hand the current position back to their parent.
		if(parent != null) {
			parent.child = null;
			root.current = parent;
		}
	}

	public Environment getEnv(String key) {
		return envMap.get(key);
	}
	
	public void addStore(Store store) {
		allCloseable.add(store);
	}
	public void removeStore(Store store) {
		allCloseable.remove(store);
	}
	public void addCloseable(Closeable closeable) {
		allCloseable.add(closeable);
	}
	public void removeCloseable(Closeable closeable) {
		allCloseable.remove(closeable);
	}
	public static ThreadContext getCurrent() {
		return tlContext.get().current;
	}
	
	public static void addEnvironment(Environment env) {
		tlContext.get().current.addEnv(env);
	}

	public static void removeEnvironment(Environment env) {
		tlContext.get().current.removeEnv(env);
	}
	
	public static void clear() {
		// Closing the root closes every nested child first. Removing the thread-local makes the
		// next call on this thread start with a fresh root.
		tlContext.get().close();
		tlContext.remove();
	}
}
