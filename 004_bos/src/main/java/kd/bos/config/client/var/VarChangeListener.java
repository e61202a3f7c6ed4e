/*
 * Callback that VarMap invokes once for each key recorded as using a changed variable.
 */
package kd.bos.config.client.var;

/**
 * 变量值变化时, 对引用它的每个配置项回调一次
 */
public interface VarChangeListener {

	void onChange(String refKey, String varName, String varValue);
}
