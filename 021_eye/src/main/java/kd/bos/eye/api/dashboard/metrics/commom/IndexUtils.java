/*
 * Supplies a static spans index name; generateSpansIndex returns a constant and reads no
 * configuration.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

public class IndexUtils {

    public static String generateSpansIndex() {
        return "";
    }

}
