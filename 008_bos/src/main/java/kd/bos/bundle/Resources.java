/*
 * Looks up localized text in properties bundles for the current request's language and fills in
 * arguments; get falls back to a default text, getString to the key itself.
 */
package kd.bos.bundle;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import kd.bos.lang.Lang;

/**
 * 多语言资源: 资源包为类路径上的 {project}.properties(及 {project}_zh_CN.properties 等),
 * 按当前语种取 key 对应的文本; 文本中的 {0}、{1} 由参数替换。
 */
public class Resources {

	/**
	 * 取资源文本, 找不到时用 defaultText
	 */
	public static String get(String project, String key, String defaultText, Object... args) {
		String text = find(project, key);
		return format(text == null ? defaultText : text, args);
	}

	/**
	 * 取资源文本, 找不到时返回 key 本身
	 */
	public static String getString(String project, String key, Object... args) {
		String text = find(project, key);
		return format(text == null ? key : text, args);
	}

	private static String find(String project, String key) {
		Lang lang = Lang.get();
		// Lang.get is null without a request context or when the context has no language set; the
		// configured default language is used then.
		Locale locale = (lang == null ? Lang.defaultLang() : lang).getLocale();
		try {
			// The no-fallback control loads only properties files and never falls back to the JVM
			// default locale, only along the requested locale's own chain down to the base bundle.
			ResourceBundle bundle = ResourceBundle.getBundle(project, locale, Resources.class.getClassLoader(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			return bundle.containsKey(key) ? bundle.getString(key) : null;
		} catch (MissingResourceException e) {
			// A missing bundle is treated like a missing key, so callers get the fallback text
			// instead of an exception.
			return null;
		}
	}

	private static String format(String text, Object[] args) {
		// Without arguments the text is returned untouched, so no escaping is needed. Example:
		// args ["a"] turn "Hi %s" into "Hi a" by String.format; "Hi {0}", or a text holding both
		// forms, goes to MessageFormat, where a literal single quote must be doubled.
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		// texts take {0} placeholders, or %s ones as in String.format
		return text.contains("%s") && !text.contains("{0}") ? String.format(text, args) : MessageFormat.format(text, args);
	}
}
