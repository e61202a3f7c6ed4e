/*
 * Renders metrics as "[XPM] "-prefixed log text: either one metric's format() output, or an id
 * followed by each metric on its own tab-indented line.
 */
package kd.bos.xdb.xpm.metrics.export;

import java.util.List;

import kd.bos.xdb.xpm.metrics.Metrics;

public final class MetricsFormatter {


    public static String format(Metrics metrics) {
        return "[XPM] " + metrics.format();
    }

    /**
     * Id 7 with metrics A and B gives "[XPM] 7, \n\tA\n\tB"; an empty list leaves just "[XPM] 7,
     * ".
     */
    public static String format(long xpmId, List<Metrics> metrics) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("[XPM] ").append(xpmId).append(", ");
        for (Metrics m : metrics) {
            sb.append("\n\t").append(m.format());
        }
        return sb.toString();
    }

}
