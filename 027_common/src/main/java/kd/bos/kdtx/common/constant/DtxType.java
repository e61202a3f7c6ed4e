/*
 * The code is the value stored and sent; MqKdtxClient sends EC as "2".
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务类型: TCC 或最终一致(EC)
 */
public enum DtxType {
	TCC(1),
	EC(2);

	private final int code;

	DtxType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
