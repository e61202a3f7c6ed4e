package kd.bos.xdb.sharding.strategy.map.mapper;

import kd.bos.xdb.sharding.config.FieldType;
import kd.sdk.annotation.SdkPublic;

/**
 * 值映射器，用于重映射分片字段的值，经过该重新映射后，再计算分片索引。
 * <p>
 * 该接口有利于对某个场景的值进行抽象化，即相同的抽象值计算得到相同的分片索引
 */
@FunctionalInterface
@SdkPublic
public interface ValueMapper {

    /**
     * 分片值映射。如果未启用索引主键，传递参数时，为非排序数据。如果启用了索引主键，传递参数时，可能是有序数据，也可能是非排序数据
     *
     * @param fieldIndex 映射器所属的字段索引
     * @param field      映射器所属的字段
     * @param fieldType  字段类型
     * @param value      值
     * @return 有些场景下，可以值表达式更变为其他类型。此时分片计算策略也许需要单独处理。
     */
    Object mapValue(int fieldIndex, String field, FieldType fieldType, Object value);
}
