/*
 * Ties the stored codes "bill", "es" and "custom" to three connection-type constants, each holding
 * a bridge that yields its display text. from turns a stored code back into a constant, while
 * getKey and getValue give the code to persist and the text to show.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ArchiveConfigConnectionTypeEnum {
    BILL("bill",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigFilterTypeEnum_0", "单据")),
    ELASTICSEARCH("es",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigFilterTypeEnum_1", "ElasticSearch")),
    CUSTOM("custom",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigFilterTypeEnum_2", "自定义"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigConnectionTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Matching is exact string equality with no trimming or case folding, so "es" gives
     * ELASTICSEARCH while "ES" or null returns null, which callers must handle.
     */
    public static ArchiveConfigConnectionTypeEnum from(String key) {
        for (ArchiveConfigConnectionTypeEnum type : ArchiveConfigConnectionTypeEnum.values()) {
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
     * Asks the bridge for its text on every call; nothing is cached in the constant.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
