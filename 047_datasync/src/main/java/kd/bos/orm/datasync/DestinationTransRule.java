/*
 * A mutable, serializable bean naming where one rule sends data. DataSyncAgent puts one instance
 * into every message under "destination", so each field must stay serializable.
 */
package kd.bos.orm.datasync;

import java.io.Serializable;

/**
 * 一条同步规则的目标: 类型、区域、映射规则和业务类型, 随同步消息传递
 */
public class DestinationTransRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields start null, and the class checks no values.
     */
    private DestinationType type;
    private String region;
    private String mappingrule;
    private String businessType;

    public DestinationType getType() {
        return type;
    }

    public void setType(DestinationType type) {
        this.type = type;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMappingrule() {
        return mappingrule;
    }

    public void setMappingrule(String mappingrule) {
        this.mappingrule = mappingrule;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
