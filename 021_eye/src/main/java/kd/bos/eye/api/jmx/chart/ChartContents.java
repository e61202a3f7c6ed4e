/*
 * Builds the built-in chart set: a heap-memory chart whose max, committed and used series read
 * parts of the Memory MBean's HeapMemoryUsage attribute, and a CPU chart reading the
 * OperatingSystem MBean's ProcessCpuLoad, both with localized titles.
 */
package kd.bos.eye.api.jmx.chart;

import java.util.Arrays;

import kd.bos.bundle.BosRes;
import kd.bos.util.resource.Resources;

public class ChartContents {
	
	private static final String HEAP_MEM_USAGE = "HeapMemoryUsage";
	
	/**
	 * The lambda builds new Chart objects on each getCharts call and returns them heap first, then
	 * CPU.
	 */
	public static ChartProvider getChartProvider() {
		return () -> Arrays.asList(createHeapChart(), createCpuChart());
	}
	
	private static Chart createCpuChart() {
		// A single unlabelled series, shown on a percent axis.
		Chart chart = new Chart(BosRes.get("bos-eye", "ChartContents_0", "Cpu负载(%)"), 
				new Serie(new Jmx("java.lang:type=OperatingSystem", "ProcessCpuLoad", null)));
		chart.setYaxisFormatter(Chart.PERCENT);
		return chart;
	}
	
	private static Chart createHeapChart() {
		
		Serie usedSerie = new Serie("used", new Jmx("java.lang:type=Memory", HEAP_MEM_USAGE, "used"));
		
		Serie committedSerie = new Serie("committed", new Jmx("java.lang:type=Memory", HEAP_MEM_USAGE, "committed"));
		
		Serie maxSerie = new Serie("max", new Jmx("java.lang:type=Memory", HEAP_MEM_USAGE, "max"));
		
		// Series are passed as max, committed, used, which fixes their order in the chart; the
		// legend is turned on so the three labels can be told apart.
		Chart chart = new Chart(Resources.getString("堆内存","ChartContents_1","bos-monitor"), maxSerie, committedSerie, usedSerie);
		chart.setShowLegend(true);
		chart.setYaxisFormatter(Chart.MKB1024);
		
		return chart;
	}

}
