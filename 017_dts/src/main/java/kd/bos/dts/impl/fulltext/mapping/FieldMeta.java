/*
 * Describes one full-text table column: the property it comes from, the stored field name, the
 * data type, whether a pinyin copy is kept, and the languages it is kept in. All members are
 * mutable, set one by one after construction.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One column of a full-text table: its property name, stored data type, whether a pinyin copy is
 * kept, and the languages it is stored in.
 */
public class FieldMeta {

	private String propertyName;
	private String filedName;
	private String datatype;
	private boolean py;
	/**
	 * A concurrent set, so languages may be added from several threads without external locking,
	 * and a repeated language is kept only once.
	 */
	private Set<String> langs = ConcurrentHashMap.newKeySet();

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public boolean isPy() {
		return py;
	}

	public void setPy(boolean py) {
		this.py = py;
	}

	public void addLangStr(String lang) {
		langs.add(lang);
	}
}
