/*
 * Destination kinds for synchronized data. Each constant pairs a stable code with a localized
 * display name from the bos-dts-log resource bundle.
 */
package kd.bos.dts.enmu;

import kd.bos.bundle.MultiLangEnumBridge;

public enum DtsDestTypeEnum {

    FULLTEXT("fulltext", new MultiLangEnumBridge("bos-dts-log", "DtsDestTypeEnum_0","全文索引(elasticsearch)")),
    MONGODB("mongodb",new MultiLangEnumBridge("bos-dts-log", "DtsDestTypeEnum_2", "mongodb")),
    BUSINESSDB("businessdb",new MultiLangEnumBridge("bos-dts-log", "DtsDestTypeEnum_1", "业务数据库"));

    private String code;
    private MultiLangEnumBridge multiLangBridge;

    DtsDestTypeEnum(String code, MultiLangEnumBridge multiLangBridge) {
        this.code = code;
        this.multiLangBridge=multiLangBridge;
    }

    /**
     * Linear scan by code. An unknown or null key matches no constant and returns null, so callers
     * must check the result.
     */
    public static DtsDestTypeEnum from(String key) {
        for (DtsDestTypeEnum type : DtsDestTypeEnum.values()) {
            if (type.code.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * Display name comes from the multilingual bridge rather than from the code.
     */
    public String getValue(){
        return multiLangBridge.loadKDString();
    }
}
