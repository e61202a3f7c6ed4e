/*
 * Maps cost item names to localized descriptions from the bos-apm resource bundle for use in
 * reports. The table is filled once at class load, and the three redis names share one description
 * key. getCostItemNameDesc falls back to prefix rules for names starting with function_ or
 * operation_.
 */
package kd.bos.audit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.Resources;

class AuditDesc {
    private static final Map<String, String> costItemNameDescMap = new HashMap<>();

    private static final String BOS_APM="bos-apm";
    private static final String AUDIT_DESC_FIVE="AuditDesc_5";

    static {
        costItemNameDescMap.put("db_cost", Resources.getString(BOS_APM, "AuditDesc_0"));
        costItemNameDescMap.put("tx_duration", Resources.getString(BOS_APM, "AuditDesc_1"));
        costItemNameDescMap.put("tx_times", Resources.getString(BOS_APM, "AuditDesc_2"));
        costItemNameDescMap.put("connection_cost", Resources.getString(BOS_APM, "AuditDesc_3"));
        costItemNameDescMap.put("connection_holding", Resources.getString(BOS_APM, "AuditDesc_4"));
        costItemNameDescMap.put("redis", Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("redis_sessionable", Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("redis_sessionless", Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("mservice_cost", Resources.getString(BOS_APM, "AuditDesc_6"));
        costItemNameDescMap.put("dubbo_cost", Resources.getString(BOS_APM, "AuditDesc_7"));
        costItemNameDescMap.put("sql", Resources.getString(BOS_APM, "AuditDesc_8"));
        costItemNameDescMap.put("sql_null_filter", Resources.getString(BOS_APM, "AuditDesc_9"));
        costItemNameDescMap.put("sql_pk_range_filter", Resources.getString(BOS_APM, "AuditDesc_10"));
        costItemNameDescMap.put("sql_express_property_filter", Resources.getString(BOS_APM, "AuditDesc_11"));
        costItemNameDescMap.put("dlock_cost", Resources.getString(BOS_APM, "AuditDesc_12"));
        costItemNameDescMap.put("id_cost", Resources.getString(BOS_APM, "AuditDesc_13"));
        costItemNameDescMap.put("function", Resources.getString(BOS_APM, "AuditDesc_14"));
        costItemNameDescMap.put("operation", Resources.getString(BOS_APM, "AuditDesc_15"));
        costItemNameDescMap.put("datasource", Resources.getString(BOS_APM, "AuditDesc_16"));
    }

    /**
     * Returns "[name]" followed by the description. For names not in the table, the function_ and
     * operation_ prefixes take a generic description followed by the rest of the name; for example
     * "function_save" gives "[function_save]", then the AuditDesc_17 text, then "save". Any other
     * unknown name comes back unchanged, without brackets. A null name throws NullPointerException
     * at startsWith.
     */
    static String getCostItemNameDesc(String costItemName) {
        String ret = costItemNameDescMap.get(costItemName);
        if (ret == null) {
            if (costItemName.startsWith("function_")) {
                ret = Resources.getString(BOS_APM, "AuditDesc_17") + costItemName.substring("function_".length());
            } else if (costItemName.startsWith("operation_")) {
                ret = Resources.getString(BOS_APM, "AuditDesc_18") + costItemName.substring("operation_".length());
            } else {
                return costItemName;
            }
        }
        return "[" + costItemName + "]" + ret;
    }

}
