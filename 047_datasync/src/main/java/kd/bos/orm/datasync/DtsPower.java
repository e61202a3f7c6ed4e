/*
 * Static entry point for the business-type switch; it adds no logic and forwards every query to
 * BusinessTypeEnable.
 */
package kd.bos.orm.datasync;

import kd.bos.orm.datasync.agent.BusinessTypeEnable;

/**
 * dts的业务类型开关
 */
public class DtsPower {

    private DtsPower() {
    }

    public static boolean isBusinessTypeEnable(String businessType) {
        return BusinessTypeEnable.instance.isBusinessTypeEnable(businessType);
    }
}
