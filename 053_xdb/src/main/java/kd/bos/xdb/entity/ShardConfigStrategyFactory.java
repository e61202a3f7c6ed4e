/*
 * Builds a ShardingStrategy from a type name and a properties-format parameter text, and serves
 * per-type sample parameter text. create parses the text, lets doCreate pick the concrete strategy
 * by type, then applies the shared index_pk, id_sequence and pk_field options to the result.
 * Sample texts sit in a static map filled once at class load; getSampleParameter and getStrategys
 * only read it.
 */
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.date.DateYearStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateHashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateModStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.ModHashStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.sharding.strategy.value.LongValueStrategy;

public class ShardConfigStrategyFactory {

  private static final String CUSTOM_STRATEGY = "custom_strategy";
  private static final String INDEX_PK = "index_pk";
  private static final String PK_FIELD = "pk_field";
  private static final String ID_SEQUENCE = "id_sequence";

  /**
   * Params are parsed first, so malformed text fails before any strategy is built, and an unknown
   * type then throws from doCreate.
   */
  public static ShardingStrategy create(String type, String params) {
    Properties ps = new Properties();
    try {
      ps.load(new StringReader(params));
    } catch (IOException e) {
      throw ExceptionUtil.wrap(e);
    }

    // The strategy must extend AbstractShardingStrategy, because the setters below reach it
    // through a cast that otherwise throws ClassCastException. Boolean.parseBoolean gives false
    // for a missing key or any value other than a case-insensitive true, so index_pk and
    // id_sequence default to off.
    ShardingStrategy ss = doCreate(type, params, ps);
    ((AbstractShardingStrategy) ss).setIndexPK(Boolean.parseBoolean(ps.getProperty(INDEX_PK)));
    ((AbstractShardingStrategy) ss).setIDSequence(Boolean.parseBoolean(ps.getProperty(ID_SEQUENCE)));

    // pk_field is trimmed and applied only when non-blank: "pk_field= fid " sets fid, while an
    // absent or blank value leaves setPKField uncalled.
    String pkField = ps.getProperty(PK_FIELD, "").trim();
    if (pkField.length() > 0) {
      ((AbstractShardingStrategy) ss).setPKField(pkField);
    }

    return ss;
  }

  /**
   * Picks the strategy by exact, case-sensitive type name; params is used only in the
   * unsupported-type message, and ps supplies the values.
   */
  private static ShardingStrategy doCreate(String type, String params, Properties ps) {
    switch (type) {
      case "DateDayStrategy":
        return new DateDayStrategy();

      case "DateMonthStrategy":
        return new DateMonthSrategy();

      case "DateYearStrategy":
        return new DateYearStrategy();

      case "PKModStrategy":
        // mod defaults to 3 when absent, so mod=5 builds PKModStrategy(5), and a non-numeric value
        // throws NumberFormatException.
        return new PKModStrategy(Integer.parseInt(ps.getProperty("mod", "3")));

      case "DateModStrategy":
        {
          String pattern = ps.getProperty("pattern", "").trim();
          // A missing or blank pattern falls back to yyyy-MM-dd, and the date hash case below does
          // the same.
          if (pattern.length() == 0) {
            pattern = "yyyy-MM-dd";
          }
          return new DateModStrategy(pattern, Integer.parseInt(ps.getProperty("mod", "3")));
        }

      // Both names build the same DateHashModStrategy.
      case "DateHashStrategy":
      case "DateHashModStrategy":
        {
          String pattern = ps.getProperty("pattern", "").trim();
          if (pattern.length() == 0) {
            pattern = "yyyy-MM-dd";
          }
          return new DateHashModStrategy(pattern, Integer.parseInt(ps.getProperty("mod", "3")));
        }

      case "LongValueStrategy":
        return new LongValueStrategy();

      case "IDSequenceStrategy":
        {
          String pattern = ps.getProperty("pattern", "").trim();
          if (pattern.length() == 0) {
            // IDSequenceStrategy falls back to the month-level yyyy-MM, unlike the day-level
            // default of the date hash types.
            pattern = "yyyy-MM";
          }
          return new IDSequenceStrategy(pattern);
        }

      case "ModHashStrategy":
        {
          String pattern = ps.getProperty("pattern", "").trim();
          // Without a pattern the single-argument constructor is used; with pattern=yyyy-MM and
          // mod=4 the result is ModHashStrategy(4, "yyyy-MM").
          if (pattern.length() == 0) {
            return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
          } else {
            return new ModHashStrategy(
                Integer.parseInt(ps.getProperty("mod", "3")), pattern);
          }
        }

      case "HashModStrategy":
        {
          // Every parsed property, including the shared ones such as index_pk, is copied into the
          // map given to the strategy.
          Map<String, String> paramMap = new HashMap<String, String>((Map) ps);
          return new HashModStrategy(paramMap);
        }

      case "MapStrategy":
        {
          Map<String, String> paramMap = new HashMap<String, String>((Map) ps);
          // Empty parameter text leaves the map empty and is rejected here with a localized
          // message.
          if (paramMap.isEmpty()) {
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_3", "创建MapStrategy时，参数为空"));
          }

          return new MapStrategy(paramMap);
        }

      case CUSTOM_STRATEGY:
        {
          // cust_class must name a BaseCustomStrategy subclass with a constructor taking a single
          // Map, which receives a copy of the properties.
          String cls = ps.getProperty("cust_class");
          if (cls == null || cls.length() == 0) {
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_1", "缺少cust_class参数"));
          }

          ps.remove(cls);
          // Any failure to load, construct or cast the class is rethrown as
          // IllegalArgumentException naming the class, with the cause attached.
          try {
            BaseCustomStrategy bcs =
                (BaseCustomStrategy)
                    Class.forName(cls).getDeclaredConstructor(Map.class).newInstance(new HashMap<>((Map) ps));
            return bcs;
          } catch (Exception e) {
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_2", "创建策略")
                    + cls
                    + BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_3", "错误"),
                e);
          }
        }

      // These types have sample text in sampleParamMap but no builder, so they end in the same
      // UnsupportedOperationException as unknown names.
      case "DateValueStrategy":
      case "HashValueStrategy":
      case "LongMaskValueStrategy":
      case "ConsistentHashStrategy":
      case "MapValueStrategy":
      case "RangeValueStrategy":
      default:
        throw new UnsupportedOperationException(
            BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_4", "不支持分片类型：type=")
                + type
                + ", params="
                + params);
    }
  }

  /**
   * Returns the sample text for a type, or an empty string when the map has no entry for it.
   */
  public static String getSampleParameter(String type) {
    MultiLangEnumBridge code = sampleParamMap.get(type);
    return code == null ? "" : code.loadKDString();
  }

  /**
   * Returns the live key set of a HashMap, so its order is unspecified. The set lists types
   * doCreate rejects, such as RangeValueStrategy, and lacks some it builds, such as MapStrategy
   * and IDSequenceStrategy.
   */
  public static Set<String> getStrategys() {
    return sampleParamMap.keySet();
  }

  /**
   * The field initializer runs before the static block below, so the map exists when it is filled;
   * it is written only there.
   */
  private static final Map<String, MultiLangEnumBridge> sampleParamMap = new HashMap<>();

  static {
    // The three date strategies use the same sample key and text, so they show identical samples.
    sampleParamMap.put(
        "DateDayStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager",
            "ShardingStrategyFactory_5",
            "index_pk=true\n" + "#无需其它参数",
            new Object[0]));

    sampleParamMap.put(
        "DateMonthStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager",
            "ShardingStrategyFactory_5",
            "index_pk=true\n" + "#无需其它参数",
            new Object[0]));

    sampleParamMap.put(
        "DateYearStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager",
            "ShardingStrategyFactory_5",
            "index_pk=true\n" + "#无需其它参数",
            new Object[0]));

    sampleParamMap.put(
        "PKModStrategy", new MultiLangEnumBridge("index_pk=false\n" + "mod=3"));

    sampleParamMap.put(
        "DateHashStrategy",
        new MultiLangEnumBridge("index_pk=true\n" + "pattern=yyyy-MM-dd\n" + "mod=3"));

    sampleParamMap.put(
        "DateValueStrategy",
        new MultiLangEnumBridge("index_pk=true\n" + "pattern=yyyy-MM-dd"));

    sampleParamMap.put(
        "HashValueStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));

    sampleParamMap.put(
        "LongMaskValueStrategy",
        new MultiLangEnumBridge("index_pk=true\n" + "mask=0xFFFFFFF0"));

    sampleParamMap.put(
        "LongValueStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));

    sampleParamMap.put(
        "ModHashStrategy", new MultiLangEnumBridge("index_pk=true\n" + "mod=3"));

    sampleParamMap.put(
        "ConsistentHashStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager",
            "ShardingStrategyFactory_6",
            "index_pk=true\n#暂不支持\n"
                + "seg=100000000,200000000,300000000,400000000,500000000,600000000,700000000,800000000,900000000,1000000000,1100000000,1200000000", new Object[0]));

    sampleParamMap.put(
        "MapValueStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager",
            "ShardingStrategyFactory_7",
            "index_pk=true\n" + "#暂不支持\n" + "one2one=false\n" + "1=A,B\n" + "2=C,D,E\n" + "3=*", new Object[0]));

    sampleParamMap.put(
        "RangeValueStrategy",
        new MultiLangEnumBridge(
            "bos-xdb-manager",
            "ShardingStrategyFactory_8",
            "index_pk=true\n" + "#暂不支持\n" + "type=date\n" + "1=[,2017-01-01)\n" + "2=[2017-01-01,2018-06-01)\n" + "3=[2018-06-01,)", new Object[0]));

    // The custom sample names the class through cust_class and sets pk_field; its other keys, such
    // as each_year_period_mod, reach the custom class through its Map constructor.
    sampleParamMap.put(
        CUSTOM_STRATEGY,
        new MultiLangEnumBridge(
            "index_pk=true\n"
                + "cust_class=kd.bos.xdb.biz.strategy.GLVoucherOrgPeriodStrategy\n"
                + "each_year_period_mod=4\n"
                + "pk_field=fid\n"
                + "#..."));
  }
}
