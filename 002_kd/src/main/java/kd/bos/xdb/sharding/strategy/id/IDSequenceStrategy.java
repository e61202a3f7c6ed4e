/*
 * Maps a row's id value to a date so that the date-based sharding logic inherited from
 * BaseDateStrategy can pick the shard. Ids that are numbers or strings become their creation time
 * through IDUtil. Null, non-positive or too-short ids all fall back to one fixed date that is
 * parsed once when the class loads.
 */
package kd.bos.xdb.sharding.strategy.id;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.date.BaseDateStrategy;

public class IDSequenceStrategy extends BaseDateStrategy {

  /**
   * Shared fallback date for ids that carry no creation time; a parse failure here fails class
   * loading.
   */
  private static Date noneDateValue;

  static {
    try {
      noneDateValue = new SimpleDateFormat("yyyy-MM-dd").parse("2017-01-01");
    } catch (ParseException e) {
      throw ExceptionUtil.asRuntimeException(e);
    }
  }

  public IDSequenceStrategy(String dateFormatPattern) {
    // Hyphens are stripped before the pattern reaches the base class, so "yyyy-MM" becomes
    // "yyyyMM".
    super(dateFormatPattern.replaceAll("-", ""));
  }

  @Override
  public Object getDateObj(Object value) {
    if (value == null) {
      return noneDateValue;
    }
    // A SelfSetParameter is unwrapped first, so the checks below see its inner value.
    if (value instanceof SelfSetParameter) {
      value = ((SelfSetParameter) value).getValue();
    }
    if (value instanceof Number) {
      long v = ((Number) value).longValue();
      if (v <= 0) {
        return noneDateValue;
      }
      return IDUtil.getCreateTime(v);
    } else {
      // Any value that is not a Number is cast to String; an empty or one-character string maps to
      // the fallback date.
      if (((String) value).length() <= 1) {
        return noneDateValue;
      }
      return IDUtil.getCreateTime((String) value);
    }
  }

  @Override
  public boolean isExplicitFilter(FilterType filterType) {
    return FilterTypeUtil.isExplicit(filterType);
  }
}
