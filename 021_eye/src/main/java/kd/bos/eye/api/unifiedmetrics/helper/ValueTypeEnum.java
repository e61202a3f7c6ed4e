/*
 * Each constant carries its lower-case text in valueType: SINGLE is "single" and RANGE is "range".
 */
package kd.bos.eye.api.unifiedmetrics.helper;

/**
 * Value type of a metric query: one value (instant query) or a series (range query).
 */
public enum ValueTypeEnum {

    SINGLE("single"),
    RANGE("range");

    public final String valueType;

    ValueTypeEnum(String valueType) {
        this.valueType = valueType;
    }
}
