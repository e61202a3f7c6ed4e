/*
 * Lists five transaction list categories, each with a lower-case name; there is no code and no
 * lookup, so the constant or getName is the only identifier.
 */
package kd.bos.kdtx.common.constant;

public enum TxListType {
	TX_ALL("tx_all"),

	EXCEPTION_TX_ALL("exception_tx_all"),
	EXCEPTION_TX_TO_HANDLE("exception_tx_to_handle"),
	EXCEPTION_TX_HANDEL_SUCCESS("exception_tx_handel_success"),
	EXCEPTION_TX_HANDEL_FAIL("exception_tx_handel_fail"),
	;

	private String name;

	TxListType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
