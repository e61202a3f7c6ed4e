package kd.kdtxtest.app.servicehelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test app's service factory: the TCC branch "stock", recording its calls.
 */
public class ServiceFactory {

	/**
	 * A CopyOnWriteArrayList keeps appends from concurrent branch calls. Nothing here clears it,
	 * so a test must clear it between runs.
	 */
	public static final List<String> CALLS = new CopyOnWriteArrayList<>();

	public static Object getService(String name) {
		return "stock".equals(name) ? new Stock() : null;
	}

	public static class Stock {
		public String doTry(String item) {
			CALLS.add("try " + item);
			return "reserved " + item;
		}

		public String doConfirm(String item, Object lastReturn) {
			CALLS.add("confirm " + item);
			// The call is recorded before the throw, so a refused confirm still shows in CALLS.
			if ("broken".equals(item)) {
				throw new IllegalStateException("confirm refused");
			}
			return "sold " + item;
		}

		public void doCancel(String item) {
			CALLS.add("cancel " + item);
		}
	}
}
