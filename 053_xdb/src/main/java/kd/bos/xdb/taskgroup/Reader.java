package kd.bos.xdb.taskgroup;

import java.util.List;

/**
 * Reads the rows of a task group in batches.
 */
public interface Reader {

	/**
	 * @return the next batch, empty at the end
	 */
	List<Object[]> read() throws Exception;
}
