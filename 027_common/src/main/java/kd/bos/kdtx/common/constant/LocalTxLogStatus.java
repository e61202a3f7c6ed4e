/*
 * The code is the stored fstatus; MqKdtxClient publishes only rows at UNPUBLISHED and then moves
 * them to PUBLISHED.
 */
package kd.bos.kdtx.common.constant;

/**
 * 本地事务日志(t_dtx_local_tx_log.fstatus)状态; 0 和 1 为尚未收到
 */
public enum LocalTxLogStatus {
	UNPUBLISHED(0),
	PUBLISHED(1),
	RECEIVED(2),
	ROLLBACKED(3);

	private final int code;

	LocalTxLogStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
