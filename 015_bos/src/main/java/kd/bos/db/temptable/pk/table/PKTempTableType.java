package kd.bos.db.temptable.pk.table;

/**
 * 主键临时表的类型: the type of the one key column (FID) of a PK temp table.
 */
public enum PKTempTableType {
	/** long keys */
	PK_LONG,
	/** string keys up to 255 characters */
	PK_BIGSTRING
}
