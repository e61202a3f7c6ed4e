/*
 * A small fluent value object: the name is fixed at construction, and the with methods set the
 * default and label and return this.
 */
package kd.bos.mservice.monitor.healthmanage.config;

/**
 * Describes one config field: its name (the field's), default value and label.
 */
public class ConfigItemMeta {

    /**
     * Must match the config class's Java field name, since the config JSON is applied by field
     * name. It is also the key in initInfosMap.
     */
    private final String filedName;
    private Object defaultValue;
    private String displayLabelName;

    public ConfigItemMeta(String filedName) {
        this.filedName = filedName;
    }

    public ConfigItemMeta withDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public ConfigItemMeta withDisplayLabelName(String displayLabelName) {
        this.displayLabelName = displayLabelName;
        return this;
    }

    public String getFiledName() {
        return filedName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getDisplayLabelName() {
        return displayLabelName;
    }
}
