/*
 * Serializable carrier of one synchronization configuration, passed to
 * DtsConfigOperator.saveDtsConfig. It holds the entity number, destination type, region, business
 * type, mapping rule, field list, enable flag and timing sequence. Values are set either through
 * the full constructor or the setters. The mapping-rule and timing-sequence getters return an
 * empty string in place of null; the other getters return the stored value unchanged, which may be
 * null.
 */
package kd.bos.dts.configoperator;

import java.io.Serializable;

import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DtsConfigOperatorInfo implements Serializable {

    private static final long serialVersionUID = 362825950642560779L;
    private String entityNumber;
    /**
     * Holds the enum itself, whereas the DtsConfigOperator methods take the destination as a
     * string code.
     */
    private DtsDestTypeEnum dtsDestType;
    private String region;
    private String businessType;
    private String mappingRule;
    /**
     * Stored and returned by reference: the constructor, setter and getter do not copy the array,
     * so later changes by the caller are visible here.
     */
    private String[] entityFields;
    /**
     * Kept as a string rather than a boolean, and nothing here restricts which values it may hold.
     */
    private String enable;
    private String timingSequence;

    public DtsConfigOperatorInfo() {
        super();
    }

    public DtsConfigOperatorInfo(String entityNumber, DtsDestTypeEnum dtsDestType, String region, String businessType, String mappingRule, String[] entityFields, String enable, String timingSequence) {
        super();
        this.entityNumber = entityNumber;
        this.dtsDestType = dtsDestType;
        this.region = region;
        this.businessType = businessType;
        this.mappingRule = mappingRule;
        this.entityFields = entityFields;
        this.enable = enable;
        this.timingSequence = timingSequence;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DtsDestTypeEnum getDtsDestType() {
        return dtsDestType;
    }

    public void setDtsDestType(DtsDestTypeEnum dtsDestType) {
        this.dtsDestType = dtsDestType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getMappingRule() {
        // A null rule reads back as "", so a rule set to null and one set to "" cannot be told
        // apart by callers.
        if (mappingRule == null) {
            return "";
        }
        return mappingRule;
    }

    public void setMappingRule(String mappingRule) {
        this.mappingRule = mappingRule;
    }

    public String[] getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(String[] entityFields) {
        this.entityFields = entityFields;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getTimingSequence() {
        // Same null-to-empty rule as the mapping rule, so an unset sequence reads as "".
        if (this.timingSequence == null) {
            return "";
        }
        return timingSequence;
    }

    public void setTimingSequence(String timingSequence) {
        this.timingSequence = timingSequence;
    }
}
