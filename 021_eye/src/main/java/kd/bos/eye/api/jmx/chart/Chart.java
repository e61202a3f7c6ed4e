/*
 * Describes one chart as a title, an array of series and display options (chart type, Y-axis
 * formatter, legend flag), and renders itself to JSON through JSONUtils when a json-simple encoder
 * asks for it.
 */
package kd.bos.eye.api.jmx.chart;

import java.io.IOException;

import kd.bos.util.JSONUtils;

import org.json.simple.JSONAware;

public class Chart implements JSONAware{
	
	/**
	 * Y轴显示为百分比
	 * 如：51.23%
	 */
	public static final String PERCENT = "percent";
	/**
	 * 以1024为基底，显示单位为k,m,g
	 * 如：40m
	 */
	public static final String MKB1024 = "mkb1024";
	/**
	 * 以1000为基底，显示单位为k,m,g
	 * 如：12k
	 */
	public static final String MKB1000 = "mkb1000";
	
	private String chartType;
	
	private String title;
	
	/**
	 * Null by default; set it to PERCENT, MKB1024 or MKB1000 to choose how Y-axis values are
	 * shown.
	 */
	private String yaxisFormatter = null;
	
	private boolean showLegend = false;
	
	private Serie[] series;
	
	public Chart() {}
	
	/**
	 * The varargs array is stored as given, and its order is the order of the series in the chart.
	 */
	public Chart(String title, Serie... series) {
		this.title = title;
		this.series = series;
	}

	public String getTitle() {
		return title;
	}

	public Serie[] getSeries() {
		return series;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getYaxisFormatter() {
		return yaxisFormatter;
	}

	public void setYaxisFormatter(String yaxisFormatter) {
		this.yaxisFormatter = yaxisFormatter;
	}
	
	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	@Override
	public String toJSONString() {
		// A serialization IOException is swallowed, and the chart then contributes an empty string
		// instead of failing the whole output.
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			return "";
		}
	}

}
