/*
 * Immutable preset item: every field is fixed in the constructor and only read back through
 * getters.
 */
package kd.bos.eye.config.custom;

/**
 * @description: 预设的默认配置项: 键、默认值、所属模块、版本、描述
 */
public class ConfigInfo {

    private final String key;
    private final String value;
    private final ConfigModule module;
    private final int version;
    private final String description;

    /**
     * No argument is checked, so a null key, value or module is kept as given.
     */
    public ConfigInfo(String key, String value, ConfigModule module, int version, String description) {
        this.key = key;
        this.value = value;
        this.module = module;
        this.version = version;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ConfigModule getModule() {
        return module;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
