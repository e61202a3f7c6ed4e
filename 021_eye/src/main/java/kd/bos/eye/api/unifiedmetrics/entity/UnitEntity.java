/*
 * Unit bean from the graph dictionary, built by DictionaryParseHelper.getUnitEntity.
 * getTransExpExp looks up the text to append for converting to a target unit.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.Map;

/**
 * A unit of the graph dictionary and the PromQL expressions that turn it into other units.
 */
public class UnitEntity {

    private String name;
    private String desc;
    /** target unit -> expression appended to the query, e.g. "MB" -> "/1024/1024" */
    private Map<String, String> trans;

    /**
     * The expression that converts a value of this unit to the target unit; empty when none is
     * needed or known.
     */
    public String getTransExpExp(String targetUnit) {
        // No conversion is given when no target is asked for, when the target is this unit, or
        // when there is no table. For unit "B", target "B" gives an empty string. Target "MB"
        // gives trans.get("MB"), such as "/1024/1024", or an empty string when the table lacks it.
        if (targetUnit == null || targetUnit.equals(name) || trans == null) {
            return "";
        }
        String exp = trans.get(targetUnit);
        return exp == null ? "" : exp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, String> getTrans() {
        return trans;
    }

    public void setTrans(Map<String, String> trans) {
        this.trans = trans;
    }
}
