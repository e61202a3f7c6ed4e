/*
 * Converters call unwrap to get back the single Java object this script-side object stands for.
 */
package kd.sdk.kingscript.types.wrapper;

import kd.sdk.kingscript.types.ScriptObject;

/**
 * Java 对象的脚本封装, unwrap 返回被封装的对象
 */
public interface ScriptObjectWrapper<T> extends ScriptObject {

    T unwrap();
}
