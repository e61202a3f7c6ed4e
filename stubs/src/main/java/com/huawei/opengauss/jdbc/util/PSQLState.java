/* Stand-in for the openGauss JDBC driver's PSQLState (no registry serves that driver): the SQL states the project reads. */
package com.huawei.opengauss.jdbc.util;

public enum PSQLState {
	TOO_MANY_RESULTS("0100E");

	private final String state;

	PSQLState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
