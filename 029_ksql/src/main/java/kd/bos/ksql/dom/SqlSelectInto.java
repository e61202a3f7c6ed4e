/*
 * Names the table that SELECT ... INTO creates; the constructor stores its argument in new_table.
 */
package kd.bos.ksql.dom;

/**
 * SELECT ... INTO new_table.
 */
public class SqlSelectInto extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String new_table;

	public SqlSelectInto(String newTable) {
		this.new_table = newTable;
	}
}
