/*
 * Registers business type code "quicksearch" with a localized name read from the bos-dts bundle.
 */
package kd.bos.dts.business.impl;

import kd.bos.bundle.BosRes;
import kd.bos.dts.business.spi.DtsBusinessType;

public class DtsFastBusinessType implements DtsBusinessType {

    @Override
    public String getBusinessTypeCode() {
        return "quicksearch";
    }

    @Override
    public String getBusinessTypeName() {
        return BosRes.get("bos-dts", "DtsFastBusinessType_0", "快速搜索");
    }
}
