/*
 * Lets a locker report a restart state and expose the client it works through.
 */
package kd.bos.lock;

public interface DLockRestarting{
	
	void restarting(boolean restarting);
	
	boolean isRestarting();
	
	<T> T getWorkClient();
}
