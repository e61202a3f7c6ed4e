/*
 * Deprecated alias of HashModStrategy exposing its two non-map constructors.
 */
package kd.bos.xdb.sharding.strategy.hash;

@Deprecated
public class ModHashStrategy extends HashModStrategy {

    public ModHashStrategy(int mod) {
        super(mod);
    }

    public ModHashStrategy(int mod, String dateFormatPattern) {
        super(mod, dateFormatPattern);
    }

}
