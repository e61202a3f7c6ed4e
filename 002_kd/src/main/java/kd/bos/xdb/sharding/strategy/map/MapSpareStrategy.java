/*
 * Finds the shard indexes that match a filter on a single sharding field, using the table's
 * ShardingIndexMap, which maps stored keys to shard indexes. Each filter value is formatted the
 * way MapStrategy builds keys, either by a value mapper or by date formatting. Equality without a
 * like builder is an exact key lookup. Equality with a like builder loads LIKE-matched entries.
 * Any other filter loads all entries. The entries then go to FilterTypeUtil, which compares this
 * field's part of each key, cut out by getFieldKey.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.sharding.strategy.spare.SpareStrategy;
import kd.bos.xdb.util.DateUtil;

/**
 * Used directly by MapStrategy for single-field keys, with getFieldKey overridden to return the
 * whole key.
 */
class MapSpareStrategy extends SpareStrategy {

  private final String field;
  private final FieldType fieldType;
  private final int fieldIndex;
  private final String delim;
  private final String pattern;
  private final EqLikeValue eqLikeValue;
  private final ValueMapper keyMapper;

  public MapSpareStrategy(
          int fieldIndex,
          String field,
          FieldType fieldType,
          String delim,
          String pattern,
          EqLikeValue eqLikeValue,
          ValueMapper keyMapper,
          MapStrategy mainStrategy) {
    super(new String[]{field}, mainStrategy);
    this.field = field;
    this.fieldType = fieldType;
    this.fieldIndex = fieldIndex;
    this.delim = delim;
    this.pattern = pattern;
    this.eqLikeValue = eqLikeValue;
    this.keyMapper = keyMapper;
  }

  protected String getFieldKey(String key) {
    // delim is matched literally and trailing empty fields are kept. With "#" and fieldIndex 1, key
    // "A#2020#X" gives "2020".
    return key.split(Pattern.quote(delim), -1)[fieldIndex];
  }

  /**
   * Builds the text that is compared against stored keys. Without a mapper, null becomes "null"
   * and dates are formatted with this.pattern. A blank STRING becomes empty in both cases.
   */
  private String getFormattedValue(Object value, boolean isDateType) {
    // With a mapper, the mapped value gets no null check and no date formatting.
    if (keyMapper != null) {
      value = keyMapper.mapValue(fieldIndex, field, fieldType, value);
    } else {
      if (value == null)
        return "null";

      // Parsing and then reformatting a non-Date value normalizes it to the pattern; a KSQL time
      // literal is converted to a Date first. An unparsable value raises a wrapped error that
      // names the pattern.
      if (isDateType) {
        SimpleDateFormat sdf = DateUtil.getDateFormat(this.pattern);
        if (value instanceof Date) {
          return sdf.format((Date) value);
        }
        try {
          if (value instanceof String) {
            KSQLTimePatternFormatter ksqlTimePatternFormatter = new KSQLTimePatternFormatter((String) value);
            if (ksqlTimePatternFormatter.isKSQLTimePattern()) {
              return sdf.format(ksqlTimePatternFormatter.getKSQLTimePatternToDate());
            }
          }
          return sdf.format(sdf.parse(String.valueOf(value)));
        } catch (ParseException e) {
          throw ExceptionUtil.wrap("Date format error(" + this.pattern + "):" + value, e);
        }
      }
    }
    // Blank strings share one key, as in MapStrategy.genKey.
    if (fieldType == FieldType.STRING && value instanceof String && StringUtils.isBlank((String) value)) {
      return StringUtils.getEmpty();
    }
    return String.valueOf(value);
  }

  @Override
  public long[] shardingIndex(
          FilterType[] filterTypes,
          Object[] values) {
    return doShardingIndex(filterTypes, values, null);
  }

  /**
   * The supplier lets MapStrategy share one lazily loaded key map across all its fields. A null
   * supplier means this strategy chooses its own source below.
   */
  long[] doShardingIndex(
          FilterType[] filterTypes,
          Object[] values,
          Supplier<Map<String, Long>> shardingKeyIndexMapSupplier) {

    int N = values.length;
    FilterType ft = filterTypes[0];
    boolean isDateType = this.fieldType == FieldType.DATE;
    // Only the first value's type is checked. For example, with the default 1 s step, lt 10:00:05
    // becomes le 10:00:04, so strict bounds can be handled as inclusive ones. Null dates stay
    // null.
    if (isDateType &&
            values[0] instanceof Date &&
            (ft == FilterType.lt || ft == FilterType.gt)) {
      Object[] buf = new Object[N];
      if (ft == FilterType.lt) {
        ft = FilterType.le;
        for (int i = 0; i < N; i++) {
          Date dt = (Date) values[i];
          if (dt != null) {
            dt = DateTimeEdge.before(dt);
          }
          buf[i] = dt;
        }
      } else {
        ft = FilterType.ge;
        for (int i = 0; i < N; i++) {
          Date dt = (Date) values[i];
          if (dt != null) {
            dt = DateTimeEdge.after(dt);
          }
          buf[i] = dt;
        }
      }
      values = buf;
    }

    String[] eqKeys = new String[N];
    for (int i = 0; i < N; i++) {
      eqKeys[i] = getFormattedValue(values[i], isDateType);
    }

    // eq and in_range with no like builder return the exact lookup directly. With a like builder,
    // e.g. "%#A#%", only matching entries are loaded, and FilterTypeUtil still does the final
    // comparison on the field part.
    if (ft == FilterType.eq || ft == FilterType.in_range) {
      if (eqLikeValue == null) {
        return ShardingIndexMap.get(config.getTable()).queryShardingIndexEq(eqKeys);
      } else {
        Object[] likeKeys = new Object[N];
        for (int i = 0; i < N; i++) {
          likeKeys[i] = eqLikeValue.like(eqKeys[i]);
        }
        shardingKeyIndexMapSupplier = () -> ShardingIndexMap.get(config.getTable())
                .queryShardingIndexLike(likeKeys);
      }
    }

    // Range or other filters with no supplied map load every mapping; the flag passed says whether
    // the current statement is a select.
    if (shardingKeyIndexMapSupplier == null) {
      shardingKeyIndexMapSupplier = () -> ShardingIndexMap.get(config.getTable())
              .queryAllShardingMapTables(ShardingContext.get().getStatementType() == StatementType.select);
    }

    return FilterTypeUtil.filterShardingTable(
            shardingKeyIndexMapSupplier.get(),
            ft,
            eqKeys,
            isDateType,
            key -> this.getFieldKey(key)
    );
  }

  /**
   * Without a mapper, every filter except other counts as explicit. With a mapper, FilterTypeUtil
   * decides.
   */
  @Override
  public boolean isExplicitFilter(FilterType filterType) {
    if (keyMapper == null) {
      return filterType != FilterType.other;
    }
    return FilterTypeUtil.isExplicit(filterType);
  }

  /**
   * Returning true lets callers pass several values with one filter type, as the loops above
   * handle any values.length.
   */
  @Override
  public boolean isSupportBatchShardingIndex() {
    return true;
  }
}
