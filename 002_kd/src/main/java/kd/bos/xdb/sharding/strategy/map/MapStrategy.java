/*
 * Shards a table through a stored map from composite field keys to shard indexes. The configured
 * field values are formatted and joined with a delimiter, "#" by default, into keys such as "A#5".
 * onInitConfig must run before routing: it reads field types, per-field date patterns and value
 * mappers. It also builds the single-field helper, while createSpareStrategies adds one
 * MapFieldSpareStrategy per field when there are several. shardingIndex answers equality with
 * exact key lookups. Other filters go to the spare strategies, each of which filters on its
 * field's slice of the stored keys, and the results are intersected. After a committed data move
 * the cache is updated.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.WithMapTableStrategy;
import kd.bos.xdb.sharding.strategy.map.mapper.AbstractValueMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.sharding.strategy.spare.SpareStrategy;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.DateUtil;

public class MapStrategy extends BaseCustomStrategy implements WithMapTableStrategy {

  /**
   * 按字段序号配置参数时的前缀, 例如 p1.pattern, p2.valueMapper
   */
  private static final String PARAMETER_KEY_PROPERTY_ORDER_PREFIX = "p";

  private static final String PARAMETER_KEY_FIELD_DELIM = "delim";
  private static final String PARAMETER_KEY_DATEPATTERN = "pattern";

  /**
   * 字段值变换处理类的参数名
   */
  private static final String PARAMETER_KEY_VALUEMAPPER = "valueMapper";

  /**
   * Delimiter placed between field values in every key; it is fixed in the constructor.
   */
  private String delim;
  /**
   * Per-field date patterns, indexed like fields; null means no pattern was configured.
   */
  private String[] datePatterns;
  private ValueMapper[] valueMappers;
  /**
   * Set only when exactly one sharding field is configured; non-equality filters then go through
   * it.
   */
  private MapSpareStrategy oneFieldStrategy;

  /**
   * Pieces of LIKE patterns ("%#" and "#%" for "#") that the field spare strategies wrap around a
   * formatted value.
   */
  private final String likePrefix;
  private final String likeSuffix;
  private String[] fields;
  private FieldType[] fieldTypes;
  private String[] retainIndexFields;
  private boolean withMapper = false;

  /**
   * "_" and "%" are rejected because they are SQL LIKE wildcards, and keys are matched with LIKE
   * patterns built around the delimiter.
   */
  public MapStrategy(Map<String, String> paramMap) {
    super(paramMap);
    delim = paramMap.get(PARAMETER_KEY_FIELD_DELIM);
    if (delim == null || delim.trim().isEmpty()) {
      delim = "#";
    } else {
      delim = delim.trim();
      if (delim.contains("_") || delim.contains("%")) {
        throw new IllegalArgumentException("delim can't contains _ or %: " + delim);
      }
    }
    likePrefix = '%' + delim;
    likeSuffix = delim + '%';
  }

  @Override
  protected void onInitConfig() {
    fields = config.getShardingFields();
    int n = fields.length;
    fieldTypes = new FieldType[n];

    int m = 0;
    for (String field : fields) {
      fieldTypes[m++] = config.getOptions().getShardingFieldDefines(field).getType();
    }
    datePatterns = new String[n];
    String defaultDatePattern = paramMap.get(PARAMETER_KEY_DATEPATTERN);

    for (int i = 0; i < n; i++) {
      // A per-field key such as "p2.pattern" overrides the table-wide "pattern". An empty result
      // is stored as null.
      datePatterns[i] = paramMap.getOrDefault(PARAMETER_KEY_PROPERTY_ORDER_PREFIX + (i + 1) + '.' + PARAMETER_KEY_DATEPATTERN, defaultDatePattern);
      if (StringUtils.isEmpty(datePatterns[i]))
        datePatterns[i] = null;
    }

    ValueMapper defaultValueMapper = createValueMapper(PARAMETER_KEY_VALUEMAPPER);
    // 不管是1个还是多个, 这里都是一样的
    valueMappers = new ValueMapper[n];
    for (int i = 0; i < n; i++) {
      // "p2.valueMapper" overrides the table-wide "valueMapper" for field 2. A field with neither
      // has no mapper.
      valueMappers[i] = createValueMapper(PARAMETER_KEY_PROPERTY_ORDER_PREFIX + (i + 1) + '.' + PARAMETER_KEY_VALUEMAPPER);
      if (valueMappers[i] == null && defaultValueMapper != null) {
        valueMappers[i] = defaultValueMapper;
      }
    }


    // A single-field key contains no delimiter, so the helper's getFieldKey returns the whole
    // stored key instead of splitting it.
    if (n == 1) {
      oneFieldStrategy = new MapSpareStrategy(0, fields[0],
              config.getOptions().getShardingFieldDefines(fields[0]).getType(),
              this.delim, this.datePatterns[0], null, this.valueMappers[0], this) {

        @Override
        protected String getFieldKey(String key) {
          return key;
        }
      };
    }
    // withMapper is true if any field has a mapper. It switches isExplicitFilter to
    // FilterTypeUtil's rules.
    for (ValueMapper vp: valueMappers) {
      if (vp != null) {
        withMapper = true;
        break;
      }
    }

  }

  /**
   * Loads the mapper class named under pkey. An AbstractValueMapper subclass gets a Map
   * constructor with the parameters under pkey plus '.' and that prefix removed, so
   * "p1.valueMapper.scale" reaches the mapper as "scale". Other classes need a no-arg constructor.
   * A blank name gives null. Constructor failures are unwrapped to their own cause before
   * wrapping.
   */
  private ValueMapper createValueMapper(String pkey) {
    String mapperCls = paramMap.get(pkey);
    if (mapperCls == null || mapperCls.trim().length() <= 0) {
      return null;
    }
    try {
      Class<?> cls = Class.forName(mapperCls.trim());

      if (AbstractValueMapper.class.isAssignableFrom(cls)) {
        Map<String, String> mapperParamMap = new HashMap<>();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
          if (entry.getKey().startsWith(pkey + '.')) {
            mapperParamMap.put(entry.getKey().substring(pkey.length() + 1), entry.getValue());
          }
        }
        return (ValueMapper) cls.getConstructor(Map.class).newInstance(mapperParamMap);
      } else {
        return (ValueMapper) cls.newInstance();
      }
    } catch (Exception e) {
      if (e instanceof InvocationTargetException) {
        Throwable target = ((InvocationTargetException) e).getTargetException();
        throw ExceptionUtil.wrap(target);
      } else {
        throw ExceptionUtil.wrap(e);
      }
    }
  }

  /**
   * For n > 1, one spare strategy per field is appended at the end of the list, in field order,
   * and shardingIndex finds them by that position. With "#", field 0 matches "k#%", the last field
   * matches "%#k", and middle fields match "%#k#%".
   */
  @Override
  protected List<SpareStrategy> createSpareStrategies() {
    List<SpareStrategy> ret = super.createSpareStrategies();
    int n = fields.length;
    if (n > 1) {
      for (int i = 0; i < n; i++) {
        EqLikeValue lv;
        if (i == 0) {
          lv = k -> k + likeSuffix;
        } else if (i == n - 1) {
          lv = k -> likePrefix + k;
        } else {
          lv = k -> likePrefix + k + likeSuffix;
        }
        ret.add(new MapFieldSpareStrategy(
                i,
                fields[i],
                config.getOptions().getShardingFieldDefines(fields[i]).getType(),
                delim,
                datePatterns[i],
                lv,
                valueMappers[i],
                this));
      }
    }
    return ret;
  }

  @Override
  public String[] getAllShardingTables(boolean onlyExists) {
    try {
      return XDBConfig.getTableManager().getShardingTable(config.getTable());
    } catch (SQLException e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Unlike the spare strategy's version, a mapped value still gets the null, blank and date
   * handling below.
   */
  private String getFormattedValue(int fieldIndex, String field, FieldType fieldType, Object value) {
    if (valueMappers[fieldIndex] != null) {
      value = valueMappers[fieldIndex].mapValue(fieldIndex, field, fieldType, value);
    }
    if (value == null)
      return "null";

    if (fieldType == FieldType.STRING && value instanceof String && StringUtils.isBlank((String) value)) {
      return StringUtils.getEmpty();
    }

    if (fieldType == FieldType.DATE) {
      SimpleDateFormat sdf = DateUtil.getDateFormat(this.datePatterns[fieldIndex]);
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
        throw ExceptionUtil.wrap("Date format error(" + this.datePatterns[fieldIndex] + "):" + value, e);
      }
    }
    return String.valueOf(value);
  }

  /**
   * Joins the formatted values in field order. For example, {"A", 5} with "#" gives "A#5", and a
   * null value gives "null" in its slot.
   */
  String genKey(Object[] values) {
    int N = values.length;
    StringBuilder key = new StringBuilder(32 * N);
    for (int i = 0; i < N; i++) {
      if (i > 0) {
        key.append(this.delim);
      }
      key.append(this.getFormattedValue(i, this.fields[i], this.fieldTypes[i], values[i]));
    }
    return key.toString();
  }

  /**
   * When every filter is eq or in_range, the answer is found by exact key lookup.
   */
  @Override
  public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
    boolean eq = true;
    for (FilterType ft : filterTypes) {
      if (ft != FilterType.eq && ft != FilterType.in_range) {
        eq = false;
        break;
      }
    }
    if (eq) {
      // Batch means one filter type with several values. Each value is formatted as field 0 and
      // becomes its own key, so the lookup can return several indexes.
      boolean batch = filterTypes.length == 1 && values.length > 1;
      if (batch) {
        String[] eqKeys = new String[values.length];
        for (int i = 0; i < values.length; i++) {
          eqKeys[i] = this.genKey(new Object[]{values[i]});
        }
        return ShardingIndexMap.get(config.getTable()).queryShardingIndexEq(eqKeys);
      } else {
        String key = this.genKey(values);
        Long shardingIndex = ShardingIndexMap.get(config.getTable())
                .getOrSetShardingIndex(key);
        // A null index from getOrSetShardingIndex gives an empty result rather than an error.
        return (shardingIndex == null) ? ArrayUtil.EMPTY_INDEXIES : new long[]{shardingIndex};
      }
    }

    int N = filterTypes.length;
    // With one field and a non-equality filter, the single-field helper filters on the whole
    // stored key.
    if (N == 1) {
      return oneFieldStrategy.shardingIndex(filterTypes, values);
    }
    // 采取延迟机制, 避免从缓存中获取所有key
    Supplier<Map<String, Long>> shardingKeyIndexMapSupplier = new Supplier<Map<String, Long>>() {
      private Map<String, Long> map;

      @Override
      public Map<String, Long> get() {
        if (map == null) {
          map = ShardingIndexMap.get(config.getTable())
                  .queryAllShardingMapTables(ShardingContext.get().getStatementType() == StatementType.select);
        }
        return map;
      }
    };
    // A shard matches only if every field's filter accepts it. For example, {1,2,3} from field 0
    // and {2,3,5} from field 1 give {2,3}. An empty set stays empty.
    Set<Long> set = new HashSet<>(4);
    List<SpareStrategy> spareStrategies = this.getCreateSpareStrategies();
    // The per-field strategies are the last N entries, as appended by createSpareStrategies.
    int from = spareStrategies.size() - N;
    for (int i = 0; i < N; i++) {
      MapFieldSpareStrategy ss = (MapFieldSpareStrategy) spareStrategies.get(i + from);
      long[] shardingIndex = ss.doShardingIndex(
              new FilterType[]{filterTypes[i]},
              new Object[]{values[i]},
              shardingKeyIndexMapSupplier);
      if (i == 0) {
        for (long v : shardingIndex) {
          set.add(v);
        }
      } else {
        List<Long> newList = new ArrayList<>(shardingIndex.length);
        for (long v : shardingIndex) {
          newList.add(v);
        }
        set.retainAll(newList);
      }
    }

    long[] ret = new long[set.size()];
    int i = 0;
    for (Long v : set) {
      ret[i++] = v;
    }
    return ret;
  }

  @Override
  public boolean isExplicitFilter(FilterType filterType) {
    if (withMapper) {
      return FilterTypeUtil.isExplicit(filterType);
    }
    return filterType != FilterType.other;
  }

  /**
   * Also drops the cached key-to-index map for this table.
   */
  @Override
  public void clearCache() {
    super.clearCache();
    ShardingIndexMap.get(config.getTable()).clear();
  }

  @Override
  public void onShardingDataMoved(List<ShardingDataMoveMeta> dmList) {
    super.onShardingDataMoved(dmList);
  }

  /**
   * Each moved row's new key is cached with its target shard, so later equality lookups find the
   * new location.
   */
  @Override
  public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall) {
    super.onShardingDataMoveCommitted(dmList, receivedEventCall);
    ShardingIndexMap shardingIndexMap = ShardingIndexMap.get(config.getTable());
    for (ShardingDataMoveMeta dm : dmList) {
      shardingIndexMap.setCache(genKey(dm.getNewValues()), dm.getToShardingIndex());
    }
  }

  @Override
  public boolean isSupportBatchShardingIndex() {
    return true;
  }

  public ValueMapper[] getValueMappers() {
    return this.valueMappers;
  }

  public String[] getRetainIndexFields() {
    return retainIndexFields;
  }

  /**
   * The result follows the sharding field order and uses the configured field names, whatever
   * their case in the input. For fields [a,b] and input ["B","A"] it gives ["a","b"]. An input
   * name that matches no field leaves a trailing null, because the array keeps the input's length.
   */
  public void setRetainIndexFields(String[] retainIndexFields) {
    this.retainIndexFields = new String[retainIndexFields.length];
    for (int i = 0, k = 0; i < fields.length; i++) {
      for (int j = 0; j < retainIndexFields.length; j++) {
        if (retainIndexFields[j].equalsIgnoreCase(fields[i])) {
          this.retainIndexFields[k++] = fields[i];
          break;
        }
      }
    }
  }
}
