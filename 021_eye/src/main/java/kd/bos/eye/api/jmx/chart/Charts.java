/*
 * Holds an array of charts behind a plain getter and setter.
 */
package kd.bos.eye.api.jmx.chart;

public class Charts {

	private Chart[] charts;

	public Chart[] getCharts() {
		return charts;
	}

	public void setCharts(Chart[] charts) {
		this.charts = charts;
	}

}
