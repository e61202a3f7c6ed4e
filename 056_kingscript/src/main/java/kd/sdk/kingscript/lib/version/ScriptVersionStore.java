/*
 * Contract for reading, setting and clearing a version string per script path; each implementation
 * decides where the versions are kept.
 */
package kd.sdk.kingscript.lib.version;

/**
 * 脚本版本存储(kingscript.script.version.store 指定实现类)
 */
public interface ScriptVersionStore {

    /**
     * Null when the path has no version.
     */
    String getVersion(String scriptPath);

    void setVersion(String scriptPath, String version);

    void clearVersion(String scriptPath);
}
