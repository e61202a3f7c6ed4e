/*
 * Single-constant enum that reads the switch from system properties on every call, so a changed
 * property applies at once.
 */
package kd.bos.orm.datasync.agent;

/**
 * 业务类型开关: 业务类型x可由 dts.businesstype.x.enable=false 关闭; 未设业务类型的规则总是启用
 */
public enum BusinessTypeEnable {

    instance;

    public boolean isBusinessTypeEnable(String businessType) {
        if (businessType == null || businessType.trim().isEmpty()) {
            return true;
        }
        // parseBoolean enables only on "true" in any case. A value such as "yes" turns the
        // business type off.
        return Boolean.parseBoolean(System.getProperty("dts.businesstype." + businessType.trim() + ".enable", "true"));
    }
}
