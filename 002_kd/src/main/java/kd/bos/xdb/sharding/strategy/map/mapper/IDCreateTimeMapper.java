/*
 * Maps an id value to the text of its creation time. One date pattern, defaulting to yyyyMM, both
 * builds the IDSequenceStrategy that turns the id into a date and formats that date, so the result
 * is a String in that pattern.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.util.DateUtil;

/**
 * id意义上的创建时间表达式
 */
public final class IDCreateTimeMapper extends AbstractValueMapper {

    private static final String parameter_pattern = "pattern";
    private static final String default_pattern = "yyyyMM";

    private final IDSequenceStrategy ss;
    private final String pattern;

    public IDCreateTimeMapper(Map<String, String> paramMap) {
        super(paramMap);
        pattern = paramMap.getOrDefault(parameter_pattern, default_pattern);
        ss = new IDSequenceStrategy(pattern);
    }

    @Override
    public Object mapValue(int fieldIndex, String field, FieldType fieldType, Object idValue) {
        return DateUtil.getDateFormat(pattern).format(ss.getDateObj(idValue));
    }
}
