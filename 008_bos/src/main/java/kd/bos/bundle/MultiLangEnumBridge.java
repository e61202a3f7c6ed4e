package kd.bos.bundle;

/**
 * 枚举的多语言文本
 */
public class MultiLangEnumBridge {

	private final String project;
	private final String resourceKey;
	private final String defaultText;

	/**
	 * 不需翻译的文本
	 */
	public MultiLangEnumBridge(String text) {
		this(null, null, text);
	}

	public MultiLangEnumBridge(String project, String resourceKey, String defaultText) {
		this.project = project;
		this.resourceKey = resourceKey;
		this.defaultText = defaultText;
	}

	public String loadKDString() {
		return project == null ? defaultText : Resources.get(project, resourceKey, defaultText);
	}
}
