/*
 * Shared constants for the algo package: a BigDecimal minus one, preboxed Long zero and one, and a
 * few fixed strings.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal BIGDECIMAL_NEGONE = new BigDecimal("-1");
    public static final String OTHER = "other";
    public static final String COUNTDISTINCT_PREFIX = "countdistinct_";
    public static final Long ONE_LONG = Long.valueOf(1);
    public static final Long ZERO_LONG = Long.valueOf(0);
    public static final String ORDER = "order";
}
