/*
 * Supported languages, each tied to a Locale; get reads the current request's language and
 * defaultLang the configured one.
 */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.util.SystemProperties;

/**
 * 语种
 */
public enum Lang {
	zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

	private final Locale locale;

	Lang(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * 当前请求的语种, 没有请求上下文时为 null
	 */
	public static Lang get() {
		RequestContext rc = RequestContext.get();
		// Also null when a context exists but its language was never set.
		return rc == null ? null : rc.getLang();
	}

	/**
	 * 系统默认语种: 配置项 lang (如 en_US), 默认 zh_CN
	 */
	public static Lang defaultLang() {
		String name = SystemProperties.getWithEnv("lang");
		if (name != null) {
			for (Lang lang : values()) {
				// Matching ignores case, so "EN_us" selects en_US; an unknown name falls through
				// to zh_CN.
				if (lang.name().equalsIgnoreCase(name)) {
					return lang;
				}
			}
		}
		return zh_CN;
	}
}
