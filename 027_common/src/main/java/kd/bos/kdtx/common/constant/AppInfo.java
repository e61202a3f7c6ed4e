/*
 * Holds the application name string "kdtx-server" under a single constant.
 */
package kd.bos.kdtx.common.constant;

public enum AppInfo {
	/**
	 * 应用信息
	 */
	APP_ID("kdtx-server");

	private String name;

	AppInfo(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
