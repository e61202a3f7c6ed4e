/*
 * Key-value view of script globals with three kinds of keys: plain ones, const ones dropped when
 * the engine goes back to the pool, and global ones that are kept.
 */
package kd.sdk.kingscript.engine.bindings;

import java.util.Set;

/**
 * 脚本绑定: 向脚本全局作用域放入 Java 对象
 */
public interface ScriptBinding {

    Object get(String key);

    void put(String key, Object value);

    /**
     * 放入不可重新赋值的属性, 引擎归还池时清除
     */
    void putConst(String key, Object value);

    /**
     * 放入不可重新赋值的属性, 一直保留
     */
    void putGlobal(String key, Object value);

    Object remove(String key);

    void clear();

    boolean has(String key);

    Set<String> keySet();

    Set<String> constKeySet();

    Set<String> globalKeySet();

    int size();
}
