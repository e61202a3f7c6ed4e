/*
 * Operations to save, enable, disable, delete and query synchronization configuration, keyed by
 * entity number, business type, region and mapping rule. Each four-argument default forwards to
 * its five-argument abstract counterpart with the destination type fixed to "fulltext".
 * Implementers therefore supply only the five-argument forms, saving and the full-sync check.
 */
package kd.bos.dts.configoperator;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface DtsConfigOperator {

    public void saveDtsConfig(DtsConfigOperatorInfo entity);

    /**
     * Matches the code of DtsDestTypeEnum.FULLTEXT and is used whenever a caller omits the
     * destination type.
     */
    static final String DEAFULTDESTINATIONTYPE = "fulltext";

    default void enableDtsConfig(String entityNumber, String businessType, String region, String mappingRule) {
        enableDtsConfig(entityNumber, businessType, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    default void disableDtsConfig(String entityNumber, String businessType, String region, String mappingRule) {
        disableDtsConfig(entityNumber, businessType, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    default void deleteDtsConfig(String entityNumber, String businessType, String region, String mappingRule) {
        deleteDtsConfig(entityNumber, businessType, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    default boolean existsSyncConfigSnapshot(String entityNumber, String businessType, String region, String mappingRule) {
        return existsSyncConfigSnapshot(entityNumber, businessType, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    /**
     * Abstract forms receive the destination code as a plain string, so a value outside
     * DtsDestTypeEnum is not rejected here.
     */
    public void enableDtsConfig(String entityNumber, String businessType, String region, String mappingRule, String dtsDestType);

    public void disableDtsConfig(String entityNumber, String BusinessType, String region, String mappingRule, String dtsDestType);

    public void deleteDtsConfig(String entityNumber, String businessType, String region, String mappingRule, String dtsDestType);

    public boolean existsSyncConfigSnapshot(String entityNumber, String businessType, String region, String mappingRule, String dtsDestType);

    /**
     * Unlike the other queries this takes no destination type and has no shorter default overload.
     */
    public boolean isFullSync(String entityNumber, String businessType, String region, String mappingRule);
}
