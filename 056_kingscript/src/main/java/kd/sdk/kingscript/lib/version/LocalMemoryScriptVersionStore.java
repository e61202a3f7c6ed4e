/*
 * Keeps script versions per path in a process-wide singleton; the constructor is private, so
 * INSTANCE is the only instance and every caller shares its map.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本进程内存中的脚本版本存储
 */
public final class LocalMemoryScriptVersionStore implements ScriptVersionStore {

    public static final LocalMemoryScriptVersionStore INSTANCE = new LocalMemoryScriptVersionStore();

    /**
     * ConcurrentHashMap rejects null keys and values, so setVersion with a null version throws
     * instead of clearing; use clearVersion to drop a path.
     */
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private LocalMemoryScriptVersionStore() {
    }

    @Override
    public String getVersion(String scriptPath) {
        return versions.get(scriptPath);
    }

    @Override
    public void setVersion(String scriptPath, String version) {
        versions.put(scriptPath, version);
    }

    @Override
    public void clearVersion(String scriptPath) {
        versions.remove(scriptPath);
    }

    /**
     * Package-private, so only this package can wipe every version at once.
     */
    void clearAll() {
        versions.clear();
    }
}
