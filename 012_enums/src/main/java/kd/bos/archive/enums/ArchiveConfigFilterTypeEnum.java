/*
 * Ties the stored codes "bill", "es" and "custom" to three filter-type constants, each paired with
 * a bridge for its display text. A stored code is resolved with from, and each constant exposes
 * its code and text through the getters.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ArchiveConfigFilterTypeEnum {
    BILL("bill",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigFilterTypeEnum_0", "单据")),
    ELASTICSEARCH("es",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigFilterTypeEnum_1", "ElasticSearch")),
    CUSTOM("custom",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigFilterTypeEnum_2", "自定义"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigFilterTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Compares key against each constant's code in declaration order; "custom" returns CUSTOM, and
     * any code outside the three, including null, falls through to null.
     */
    public static ArchiveConfigFilterTypeEnum from(String key) {
        for (ArchiveConfigFilterTypeEnum type : ArchiveConfigFilterTypeEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Text comes from the bridge at call time, so the getter returns whatever the bridge loads
     * then.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
