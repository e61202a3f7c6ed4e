/*
 * Base for value mappers that keeps the constructor's parameter map as given, for subclasses to
 * read their settings from.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 抽象值映射器
 */
@SdkPublic
public abstract class AbstractValueMapper implements ValueMapper {

    protected final Map<String, String> paramMap;

    public AbstractValueMapper(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
