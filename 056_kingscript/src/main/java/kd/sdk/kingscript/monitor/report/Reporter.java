/*
 * Receives one batch of costs, keyed by account id, then by cost type.
 */
package kd.sdk.kingscript.monitor.report;

import java.util.Map;

import kd.sdk.kingscript.performance.CostData;

public interface Reporter {

    void report(Map<String, Map<String, CostData>> values);
}
