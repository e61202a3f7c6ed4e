/*
 * Deprecated name for MapStrategy; it passes its parameters through unchanged.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.util.Map;

@Deprecated
public final class One2OneMapStrategy extends MapStrategy {

  public One2OneMapStrategy(Map<String, String> paramMap) {
    super(paramMap);
  }

}
