package kd.bos.trace.core;

/**
 * Tag names put on spans of tasks run in another thread.
 */
public class TraceKeys {

	private String localComponentKey = "lc";
	private String asyncComponent = "async";
	private String threadNameKey = "thread";

	public String getLocalComponentKey() {
		return localComponentKey;
	}

	public String getAsyncComponent() {
		return asyncComponent;
	}

	public String getThreadNameKey() {
		return threadNameKey;
	}
}
