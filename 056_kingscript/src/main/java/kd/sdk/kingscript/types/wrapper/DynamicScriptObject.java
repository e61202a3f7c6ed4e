/*
 * A map-like contract for string-keyed members that scripts read, write, delete and enumerate.
 */
package kd.sdk.kingscript.types.wrapper;

import java.util.Collection;

/**
 * 动态成员对象: 脚本读写其未声明的成员时经由这些方法
 */
public interface DynamicScriptObject {

    Object get(String key);

    void set(String key, Object value);

    boolean remove(String key);

    boolean has(String key);

    Collection<String> keys();
}
