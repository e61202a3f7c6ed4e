/*
 * Builds one output row from an outer row and an inner row.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.Row;

public interface RowMakeFunc {
	
	Row make(Row outterRow, Row innerRow);

}
