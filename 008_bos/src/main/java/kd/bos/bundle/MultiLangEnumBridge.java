/*
 * Holds an enum's display text as a project, key, default text and arguments, and resolves it only
 * when loadKDString is called, so the language current at that moment applies.
 */
package kd.bos.bundle;

/**
 * 枚举的多语言文本
 */
public class MultiLangEnumBridge {

	private final String project;
	private final String resourceKey;
	private final String defaultText;
	private final Object[] args;

	/**
	 * 不需翻译的文本
	 */
	public MultiLangEnumBridge(String text) {
		this(null, null, text);
	}

	public MultiLangEnumBridge(String project, String resourceKey, String defaultText) {
		this(project, resourceKey, defaultText, new Object[0]);
	}

	/**
	 * 带格式参数的文本
	 */
	public MultiLangEnumBridge(String project, String resourceKey, String defaultText, Object... args) {
		this.project = project;
		this.resourceKey = resourceKey;
		this.defaultText = defaultText;
		this.args = args;
	}

	public String loadKDString() {
		// A null project, as the one-argument constructor sets, skips the bundle lookup and
		// returns the default text unformatted.
		return project == null ? defaultText : Resources.get(project, resourceKey, defaultText, args);
	}
}
