/*
 * Plain bean with no validation: data stays null until set, and setData keeps the caller's own
 * map.
 */
package kd.bos.operationcollect;

import java.util.Map;

/**
 * What an operation collector found for one business scene.
 */
public class CollectInfo {

	private String businessScene;
	private Map<String, String> data;

	public String getBusinessScene() {
		return businessScene;
	}

	public void setBusinessScene(String businessScene) {
		this.businessScene = businessScene;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}
}
