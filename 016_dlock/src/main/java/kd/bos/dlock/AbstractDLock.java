/*
 * Base lock class sharing an empty array, the key prefix and an abstract account-id lookup.
 */
package kd.bos.dlock;

public abstract class AbstractDLock implements DLock {
	
	protected final static String[] empty_strings = new String[0];
	
	protected final static String dlock_prefix = "__dlock__";
	
	public abstract String[] getLockAccountIds();
}
