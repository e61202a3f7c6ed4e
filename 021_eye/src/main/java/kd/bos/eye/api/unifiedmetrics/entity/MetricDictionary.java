/*
 * Plain bean for one metric dictionary entry, bound by name from the dictionary JSON, so its field
 * names must match the JSON keys.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

/**
 * An entry of the metric dictionary: the metric (item), its display name, unit and description.
 */
public class MetricDictionary {

    /**
     * The key that lookups name; UnifiedMetricInfoHandler matches it exactly and case-sensitively.
     */
    private String item;
    private String name;
    private String unit;
    private String desc;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
