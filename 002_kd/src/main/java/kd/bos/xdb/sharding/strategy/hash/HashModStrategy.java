/*
 * Picks one of mod tables from the hash of the sharding values, optionally turning Dates into
 * pattern-truncated millisecond values first. The map-based constructor can also pin single values
 * to fixed indexes through mod.extra, checked before any hashing. onInitConfig names tables 0 to
 * mod-1.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.DateUtil;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * HashModStrategy {@code}传入参数说明：<br>
 *
 * @param dateFormatPattern 日期格式字符串，用来将Date型分表字段转为long类型，再做hash处理
 * @param mod 分表的数量，hash取模
 *
 */
public class HashModStrategy extends AbstractShardingStrategy {

    /**
     * 默认的额外数值分割符，在hash功能后面额外功能中使用
     */
    private static final String default_extract_delims = "|:;";

    /**
     * Its value must be three characters: value separator, index separator and segment separator,
     * in that order.
     */
    private static final String parameter_extra_delims = "mod.extra.delims";

    private static final String parameter_extra = "mod.extra";

    private final int mod;
    private final boolean hasExtra;
    /**
     * Value text to fixed table index, filled only by the map constructor.
     */
    private final Map<String, Integer> extraMap = new HashMap<>(0);

    private final String dateFormatPattern;
    private String[] shardingTables;

    public HashModStrategy(int mod) {
        this(mod,null);
    }
    /**
     * A null pattern hashes the values as they are.
     */
    public HashModStrategy(int mod, String dateFormatPattern) {
        if (mod <= 1) {
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb", "ModHashStrategy_0", "Hash mod必须>1."));
        }
        this.mod = mod;
        this.dateFormatPattern = dateFormatPattern;
        this.hasExtra = false;
    }
    /**
     * auto call use paramMap
     * @param paramMap
     */
    public HashModStrategy(Map<String, String> paramMap) {
        this.dateFormatPattern = paramMap.getOrDefault("pattern","5");
        // trim() runs before the length check, so surrounding spaces are not counted.
        String delims = paramMap.get(parameter_extra_delims);
        if (delims != null) {
            delims = delims.trim();
            if (delims.length() != 3) {
                throw new IllegalArgumentException("HashModStrategy " + parameter_extra_delims + " should be 3 special char.");
            }
        } else {
            delims = default_extract_delims;
        }
        String extra = paramMap.get(parameter_extra);
        if (extra != null) {
            // With the default delimiters, mod.extra "a|b:0;c:1" maps a and b to 0 and c to 1;
            // each separator is backslash-escaped before use as a regex.
            for (String seg : extra.split("\\" + delims.charAt(2))) {
                // lastIndexOf lets the value part contain the index separator; only the text after
                // its last occurrence is the index.
                int p = seg.lastIndexOf(delims.charAt(1));
                if (p == -1) {
                    throw new IllegalArgumentException(
                        "HashModStrategy " + parameter_extra + " format error: " + extra);
                }
                String vs = seg.substring(0, p);
                String index = seg.substring(p + 1).trim();
                // The index must be plain digits after trimming, so signed or empty numbers are
                // rejected.
                if (!index.matches("\\d+")) {
                    throw new IllegalArgumentException(
                        "HashModStrategy " + parameter_extra + " format error: " + extra);
                }
                int i = Integer.parseInt(index);
                for (String v : vs.split("\\" + delims.charAt(0))) {
                    // Values are trimmed, and a value repeated in a later segment takes the later
                    // index.
                    extraMap.put(v.trim(), i);
                }
            }
        }
        this.hasExtra = !extraMap.isEmpty();

        this.mod = Integer.parseInt(paramMap.getOrDefault("mod","5"));
        // mod 1 is allowed only when extra mappings exist; zero or negative always fails.
        if ((mod <= 0) || (mod == 1 && !hasExtra))
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb", "ModHashStrategy_0", "Hash mod必须>1."));
    }

    @Override
    protected void onInitConfig() {
        String originalTable = config.getTable();
        shardingTables = new String[mod];
        TableName tn = TableName.of(originalTable);
        for (int i = 0; i < mod; i++)
            shardingTables[i] = tn.getShardingTable(i);
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        if (onlyExists) {
            try {
                return XDBConfig.getTableManager().getShardingTable(config.getTable());
            }
            catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return shardingTables;
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        // A single value whose String.valueOf text is in extraMap goes straight to its fixed
        // index, skipping the hash.
        if(values.length == 1 && hasExtra) {
            Integer i = extraMap.get(String.valueOf(values[0]));
            if(i != null) {
                return new long[] {i};
            }
        }
        if(dateFormatPattern != null){
            Object[] newValues = new Object[values.length];
            SimpleDateFormat sdf = DateUtil.getDateFormat(this.dateFormatPattern);
            int i = 0;
            try {
                // i lives outside the loop so the error names the value that failed.
                for(;i < values.length;i++){
                    if(values[i] instanceof java.util.Date){
                        String s = sdf.format((Date)values[i]);
                        // Formatting then parsing drops date parts finer than the pattern, so
                        // dates in one period hash alike; non-Date values pass through.
                        newValues[i] = sdf.parse(s).getTime();
                    }else{
                        newValues[i] = values[i];
                    }
                }
            }
            catch (ParseException e) {
                throw ExceptionUtil.wrap("Date format error: " + values[i],e);
            }
            return new long[] {HashCodeUtil.getHashCode(newValues) % mod };
        }
        return new long[] {HashCodeUtil.getHashCode(values) % mod };
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }
}
