/*
 * Base for custom sharding strategies; it keeps the string parameters given at construction in
 * paramMap so subclasses can read them.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 自定义分表策略基类
 */
@SdkPublic
public abstract class BaseCustomStrategy extends AbstractShardingStrategy {
    protected java.util.Map<String, String> paramMap;

    /**
     * 构造分表策略
     *
     * @param paramMap 策略参数
     */
    public BaseCustomStrategy(java.util.Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
