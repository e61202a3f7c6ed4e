/*
 * Single-method callback that receives the changed configuration key and its new value.
 */
package kd.bos.eye.api.alarm.config;

/**
 * 告警配置(zk haMonitorConfig 下的键)变化的监听器
 */
public interface AlarmConfigListener {

    void configChanged(String key, String newValue);
}
