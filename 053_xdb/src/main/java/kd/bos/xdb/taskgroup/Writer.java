/*
 * Takes one non-empty batch; the executor never calls it for empty reads.
 */
package kd.bos.xdb.taskgroup;

import java.util.List;

/**
 * Writes the batches a task group reads.
 */
public interface Writer {

	void write(List<Object[]> rows) throws Exception;
}
