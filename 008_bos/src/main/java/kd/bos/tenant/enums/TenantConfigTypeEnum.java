/*
 * Turns the configured way of finding the tenant code into a constant, with config as the
 * fallback.
 */
package kd.bos.tenant.enums;

/**
 * 租户编码的取得方式(系统属性 tenant.code.type)
 */
public enum TenantConfigTypeEnum {
    /** 从配置项 domain.tenantCode 获取 */
    config,
    /** 从请求头 tenantAlias 获取 */
    header,
    /** 从请求 context 获取 */
    context,
    /** 从子域名获取 */
    subdomain,
    /** 从域名获取 */
    domain;

    /**
     * 按名称(忽略大小写)取得方式, 未配置或无法识别时为 config
     */
    public static TenantConfigTypeEnum getTenantConfigTypeByString(String type) {
        if (type != null) {
            for (TenantConfigTypeEnum value : values()) {
                // The input is trimmed and compared ignoring case, so " Header " gives header.
                // Null, blank or unknown text such as "cookie" falls through to config.
                if (value.name().equalsIgnoreCase(type.trim())) {
                    return value;
                }
            }
        }
        return config;
    }
}
