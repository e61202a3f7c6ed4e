/*
 * An unchecked exception that holds only a message, with no cause or extra state.
 */
package kd.bos.xdb.exception;

public class SQLShardingException extends RuntimeException {
	
	private static final long serialVersionUID = -6485783065429807407L;

	public SQLShardingException(String message) {
		super(message);
	}

}
