/*
 * Registers business type code "operatelog" with a localized name read from the bos-dts bundle.
 */
package kd.bos.dts.business.impl;

import kd.bos.bundle.BosRes;
import kd.bos.dts.business.spi.DtsBusinessType;

public class DtsLogBusinessType implements DtsBusinessType {

    @Override
    public String getBusinessTypeCode() {
        return "operatelog";
    }

    @Override
    public String getBusinessTypeName() {
        return BosRes.get("bos-dts", "DtsLogBusinessType_0", "系统日志");
    }
}
