/*
 * Registers business type code "aisearch" with a localized name read from the bos-dts bundle.
 */
package kd.bos.dts.business.impl;

import kd.bos.bundle.BosRes;
import kd.bos.dts.business.spi.DtsBusinessType;

public class DtsAiBusinessType implements DtsBusinessType {

    @Override
    public String getBusinessTypeCode() {
        return "aisearch";
    }

    @Override
    public String getBusinessTypeName() {
        return BosRes.get("bos-dts", "DtsAiBusinessType_0", "AI搜索");
    }
}
