/*
 * An indicator is enabled unless its config sets enable to false. The field metadata map is filled
 * only by initFieldMeta, so it is empty until that runs.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bundle.Resources;

/**
 * Config shared by all indicators: whether it is enabled. initFieldMeta() describes the fields;
 * subclasses add theirs.
 */
public abstract class CommonIndicatorItemConfig implements IndicatorItemConfig {

    private boolean enable = true;

    /**
     * Insertion-ordered, so fields keep the order in which they are put. A repeated initFieldMeta
     * overwrites the same keys instead of adding duplicates.
     */
    protected Map<String, ConfigItemMeta> initInfosMap = new LinkedHashMap<>();

    @Override
    public boolean isEnable() {
        return enable;
    }

    public void initFieldMeta() {
        ConfigItemMeta enableMeta = new ConfigItemMeta("enable").withDefaultValue(true)
                .withDisplayLabelName(Resources.get("bos-healthmanage", "CommonIndicatorItemConfig_1", "启用", new Object[0]));
        initInfosMap.put(enableMeta.getFiledName(), enableMeta);
    }

    /**
     * The field metas, after initFieldMeta().
     */
    public Map<String, ConfigItemMeta> getInitInfosMap() {
        return initInfosMap;
    }
}
