/*
 * Names the two transaction modes, MQ and RPC, each carrying an identical string code.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务模式 1、MQ模式 2、RPC模式
 *
 */
public enum DtxModel {
	/**
	 * MQ模式
	 */
	MQ("MQ"),
	/**
	 * RPC模式
	 */
	RPC("RPC");

	private String code;

	DtxModel(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
