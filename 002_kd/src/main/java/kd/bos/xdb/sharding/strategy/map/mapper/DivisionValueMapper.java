/*
 * Maps a sharding value to its quotient by a configured positive divisor, so that a run of
 * consecutive values shares one mapped value; the divisor is read once at construction and
 * mapValue only reads it.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

import kd.bos.xdb.sharding.config.FieldType;

/**
 * 将值，除以一个指定数
 * <p>
 * 参数指定除数：<pre>division=10</pre>
 */
public class DivisionValueMapper extends AbstractValueMapper {

    private final int division;

    public DivisionValueMapper(Map<String, String> paramMap) {
        super(paramMap);
        // A missing key defaults to 1, which leaves values unchanged; a non-numeric setting throws
        // NumberFormatException.
        division = Integer.parseInt(paramMap.getOrDefault("division", "1"));
        if (division <= 0) {
            throw new IllegalArgumentException("DivisionValueMapper division should be 1 or more.");
        }
    }

    @Override
    public Object mapValue(int fieldIndex, String field, FieldType fieldType, Object value) {
        if (value == null) {
            return 0;
        }
        long divisor = 0;
        if (value instanceof Number) {
            divisor = ((Number) value).longValue();
        } else {
            divisor = Long.parseLong((String) value);
        }
        // Null and non-positive inputs map to 0; e.g. with division=10, 123 gives 12 and -5 gives
        // 0.
        if (divisor <= 0) {
            return 0;
        }
        return divisor / division;
    }
}
