/*
 * Pairs an optional label with an MBean source for one line of a chart, and serializes itself
 * through JSONUtils, returning an empty string if that fails.
 */
package kd.bos.eye.api.jmx.chart;

import java.io.IOException;

import kd.bos.util.JSONUtils;

import org.json.simple.JSONAware;

public class Serie implements JSONAware {

	private String label;

	private Jmx mbean;


	public Serie() {
	}

	/**
	 * Leaves the label null, as for the single CPU series.
	 */
	public Serie(Jmx mbean) {
		this.mbean = mbean;
	}

	public Serie(String label, Jmx mbean) {
		this.label = label;
		this.mbean = mbean;
	}


	public String getLabel() {
		return label;
	}

	public Jmx getMbean() {
		return mbean;
	}
	
	@Override
	public String toJSONString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			return "";
		}
	}
	
}
