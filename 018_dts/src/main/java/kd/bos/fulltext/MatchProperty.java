/*
 * Immutable value describing one indexed property: all five parts are fixed by the constructor and
 * only read afterwards, so one instance can be shared and serialized as is.
 */
package kd.bos.fulltext;

import java.io.Serializable;

/**
 * A property of an entity as the full-text index stores it: the entity property, the table and
 * field it comes from, its language (null or "" plain, "py" pinyin, else a language) and data type.
 */
public class MatchProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final String tableName;
    private final String fieldName;
    private final String lang;
    private final String dataType;

    /**
     * No argument is checked, so any part may be null; for lang, null and "" both mean plain.
     */
    public MatchProperty(String propertyName, String tableName, String fieldName, String lang, String dataType) {
        this.propertyName = propertyName;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.lang = lang;
        this.dataType = dataType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getLang() {
        return lang;
    }

    public String getDataType() {
        return dataType;
    }
}
