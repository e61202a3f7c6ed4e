/*
 * Supplies a list of charts; with one method, a lambda can implement it.
 */
package kd.bos.eye.api.jmx.chart;

import java.util.List;

@FunctionalInterface
public interface ChartProvider {

	public List<Chart> getCharts();
}
