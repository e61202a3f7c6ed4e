/*
 * Maps a value to a bucket number, first through an optional explicit value-to-index table and
 * otherwise by hash modulo a configured count. The constructor parses both from the parameter map
 * into final fields, and mapValue only reads them. The getters expose the parsed mod and a
 * read-only view of the table.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * Hash取模逻辑。根据Hash值将值分类
 * <p>
 * 参数指定取模数：{@code mod=5}
 * <p>
 * 指定附加映射： {@code mod.extra=a|b:1;c|d:3}
 * <br>
 * 该附加映射表示，a/b映射为1，c/d映射为3。其他取模映射
 */
public final class HashModMapper extends AbstractValueMapper {

    private static final String default_extract_delims = "|:;";
    private static final String parameter_extra_delims = "mod.extra.delims";
    private static final String parameter_extra = "mod.extra";

    private final int mod;
    private final boolean hasExtra;
    private final Map<String, Integer> extraMap = new HashMap<>(0);

    public HashModMapper(Map<String, String> paramMap) {
        super(paramMap);
        // The three delimiter characters are, in order: between values, between a value list and
        // its index, and between segments.
        String delims = paramMap.get(parameter_extra_delims);
        if (delims != null) {
            delims = delims.trim();
            if (delims.length() != 3) {
                throw new IllegalArgumentException("HashModMapper mod.extra.delims should be 3 special char.");
            }
        } else {
            delims = default_extract_delims;
        }
        String extra = paramMap.get(parameter_extra);
        if (extra != null) {
            // 格式，k1|v1:1;k2|v2|v3:2
            for (String seg : extra.split("\\" + delims.charAt(2))) {
                // lastIndexOf takes the index from after the last index delimiter; for a|b:1 the
                // keys are a and b and the index is 1.
                int p = seg.lastIndexOf(delims.charAt(1));
                if (p == -1) {
                    throw new IllegalArgumentException("HashModMapper mod.extra format error: " + extra);
                }
                String vs = seg.substring(0, p);
                String index = seg.substring(p + 1).trim();
                if (!index.matches("\\d+")) {
                    throw new IllegalArgumentException("HashModMapper mod.extra format error: " + extra);
                }
                int i = Integer.parseInt(index);
                for (String v : vs.split("\\" + delims.charAt(0))) {
                    // Keys are trimmed, and a key repeated in a later segment overwrites the
                    // earlier index.
                    extraMap.put(v.trim(), i);
                }
            }
        }
        hasExtra = !extraMap.isEmpty();
        mod = Integer.parseInt(paramMap.getOrDefault("mod", "5"));
        // mod=1 is accepted only with an extra table, since every value not in the table then
        // lands in bucket 0.
        if (mod <= 0 || (mod == 1 && !hasExtra)) {
            throw new IllegalArgumentException("HashModMapper mod should be 1 or more.");
        }
    }

    @Override
    public Object mapValue(int fieldIndex, String field, FieldType fieldType, Object value) {
        if (hasExtra) {
            // Lookup uses String.valueOf, so a number matches a key holding its decimal text and
            // null matches the key null.
            Integer i = extraMap.get(String.valueOf(value));
            if (i != null) {
                return i;
            }
        }
        return HashCodeUtil.getHashCodeSingle(value) % mod;
    }

    public int getMod() {
        return mod;
    }

    public Map<String, Integer> getExtraMap() {
        return Collections.unmodifiableMap(extraMap);
    }

    public boolean hasExtra() {
        return hasExtra;
    }
}
