/*
 * Holds the configured fields of one table for one entity, looked up by field name, with a flag
 * for multilingual tables.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableMeta {
	private boolean isMultLangTableFlag;
	private String tableName;
	private String entityName;

	private Map<String, FieldMeta> fieldsMap = new ConcurrentHashMap<>();

	/**
	 * Snapshot rebuilt on every addField, so callers iterate a stable array; adding a field with
	 * an existing name replaces it.
	 */
	private FieldMeta[] fields = new FieldMeta[0];

	public void addField(FieldMeta field) {
		fieldsMap.put(field.getFiledName(), field);
		fields = fieldsMap.values().toArray(new FieldMeta[0]);
	}

	public FieldMeta getField(String filedName) {
		return fieldsMap.get(filedName);
	}

	public FieldMeta[] getFields() {
		return fields;
	}

	/**
	 * This constructor leaves the multilingual flag false.
	 */
	public TableMeta(String tableName, String entityName) {
		this.tableName = tableName;
		this.entityName = entityName;
	}

	/**
	 * Leaves the entity name null until setEntityName is called.
	 */
	public TableMeta(String tableName, boolean isMultLang) {
		setTableName(tableName);
		this.isMultLangTableFlag = isMultLang;
	}

	public boolean isMultLangTable() {
		return this.isMultLangTableFlag;
	}

	public String getTableName() {
		return tableName;
	}

	private void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
}
