package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in (stubs/): a text of the platform's multilingual metadata; here one value for every
 * language.
 */
public class LocaleString implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}
}
