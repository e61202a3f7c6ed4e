/*
 * Keeps a script's localStorage entries as strings in a concurrent map owned by this instance, so
 * separate instances share nothing.
 */
package kd.sdk.kingscript.engine.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 脚本中的 localStorage (Web Storage 接口), 数据保存在内存中
 */
public final class LocalStorage {

    private final Map<String, String> items = new ConcurrentHashMap<>();

    public String getItem(String key) {
        return items.get(key);
    }

    public void setItem(String key, String value) {
        // String.valueOf stores a null value as the text "null", so getItem then returns "null"
        // rather than null.
        items.put(key, String.valueOf(value));
    }

    public void removeItem(String key) {
        items.remove(key);
    }

    public void clear() {
        items.clear();
    }
}
