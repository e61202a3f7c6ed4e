/*
 * Registers business type code "basetablebroadcast" with a localized name read from the bos-dts
 * bundle.
 */
package kd.bos.dts.business.impl;

import kd.bos.bundle.BosRes;
import kd.bos.dts.business.spi.DtsBusinessType;

public class DtsBdBusinessType implements DtsBusinessType {

    @Override
    public String getBusinessTypeCode() {
        return "basetablebroadcast";
    }

    @Override
    public String getBusinessTypeName() {
        return BosRes.get("bos-dts", "DtsBdBusinessType_0", "基础资料广播");
    }
}
