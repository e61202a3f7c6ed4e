/*
 * Change listener that fills variables into a changed value and publishes it through
 * ConfigurationUtil.fireChange; a null value passes on as null with no lookup.
 */
package kd.bos.config.client.var;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 配置项变化时替换变量, 写入系统属性并通知 {@link ConfigurationUtil} 的监听者
 */
public class VarSystemPropertySetter implements ConfigurationChangeListener {

	private final VarMap varMap;

	public VarSystemPropertySetter(VarMap varMap) {
		this.varMap = varMap;
	}

	@Override
	public void onChange(Object key, Object newValue) {
		ConfigurationUtil.fireChange((String) key, newValue == null ? null : varMap.transform((String) key, (String) newValue));
	}
}
