/*
 * Mutable bean for one configuration row. The no-argument constructor and setters let it be filled
 * field by field, and the all-fields constructor builds it at once.
 */
package kd.bos.eye.config.custom;

/**
 * @description: 统一配置表 T_MONITOR_CONFIG 的一行
 */
public class ConfigEntity {

    private String id;
    private String key;
    private String value;
    private String module;
    /**
     * A primitive, so an entity made by the no-argument constructor has version 0, never null.
     */
    private int version;
    private String description;

    public ConfigEntity() {
    }

    /**
     * Takes the module as a plain string, while ConfigInfo holds it as a ConfigModule.
     */
    public ConfigEntity(String id, String key, String value, String module, int version, String description) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.module = module;
        this.version = version;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
